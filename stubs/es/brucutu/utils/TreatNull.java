// Stand-in da biblioteca base es.brucutu do fabricante, que nao pode ser obtida: so os membros que o projeto chama.
package es.brucutu.utils;

public final class TreatNull {

    private TreatNull() {
    }

    public static String getString(String valor) {
        return valor == null ? "" : valor;
    }
}
