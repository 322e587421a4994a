package es.obvevo.exemplo;

import es.brucutu.dao.interfaces.DadosParaLog;

/**
 * O operador logado do exemplo.
 */
public record Operador(String login) implements DadosParaLog {

    /**
     * Exposes the record's login through the DadosParaLog interface.
     */
    @Override
    public String getLogin() {
        return login;
    }
}
