// Stand-in da biblioteca base es.brucutu do fabricante, que nao pode ser obtida: so os membros que o projeto chama.
package es.brucutu.business;

public class ExceptionBusiness extends RuntimeException {

    public ExceptionBusiness(String mensagem) {
        super(mensagem);
    }

    public ExceptionBusiness(String mensagem, Throwable causa) {
        super(mensagem, causa);
    }
}
