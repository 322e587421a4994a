/*
 * Holds a query's text, built by appending pieces, together with its named parameters and an
 * optional result class. The getters return the live builder and map, so callers put parameters
 * straight into them.
 */
package es.obvevo;

import java.util.HashMap;
import java.util.Map;

/**
 * Texto de uma consulta (JPQL ou SQL nativo) com seus parametros nomeados.
 */
public class ConsultaComParametros {

    private final StringBuilder consulta = new StringBuilder();

    private final Map<String, Object> parametros = new HashMap<>();

    /**
     * Null when the no-argument constructor is used. ConexaoTest passes null for native SQL and
     * bulk updates, and expects JPQL searches without a class to throw.
     */
    private final Class<?> classe;

    public ConsultaComParametros() {
        this(null);
    }

    public ConsultaComParametros(Class<?> pClasse) {
        classe = pClasse;
    }

    public void concatenar(String texto) {
        consulta.append(texto);
    }

    public StringBuilder getConsulta() {
        return consulta;
    }

    public Map<String, Object> getParametros() {
        return parametros;
    }

    public Class<?> getClasse() {
        return classe;
    }
}
