// Stand-in da biblioteca base es.brucutu do fabricante, que nao pode ser obtida: so os membros que o projeto chama.
package es.brucutu.dao.interfaces;

/**
 * O operador logado, que o log registra.
 */
public interface DadosParaLog {

    String getLogin();
}
