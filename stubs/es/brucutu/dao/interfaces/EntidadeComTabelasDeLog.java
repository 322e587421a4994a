// Stand-in da biblioteca base es.brucutu do fabricante, que nao pode ser obtida: so os membros que o projeto chama.
package es.brucutu.dao.interfaces;

/**
 * Marca a entidade cujas alteracoes vao para o log completo (W_LOG).
 */
public interface EntidadeComTabelasDeLog {
}
