// Stand-in da biblioteca base es.brucutu do fabricante, que nao pode ser obtida: so os membros que o projeto chama.
package es.brucutu.business;

public enum TpSgdbType {
    FIREBIRD, ORACLE, POSTGRESQL, NAO_IMPLEMENTADO
}
