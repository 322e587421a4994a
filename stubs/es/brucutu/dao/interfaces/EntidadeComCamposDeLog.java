// Stand-in da biblioteca base es.brucutu do fabricante, que nao pode ser obtida: so os membros que o projeto chama.
package es.brucutu.dao.interfaces;

import java.util.Date;

/**
 * Entidade com os campos de operador e data de criacao e de atualizacao.
 */
public interface EntidadeComCamposDeLog {

    DadosParaLog getOperadorCriador();

    void setOperadorCriador(DadosParaLog operador);

    Date getDataCriacao();

    void setDataCriacao(Date data);

    void setOperadorAtualizador(DadosParaLog operador);

    void setDataAtualizacao(Date data);
}
