/*
 * Checks Conexao against a running Firebird database. It expects the engine to be detected as
 * Firebird and not PostgreSQL, and it reads a sequence twice to see that it advances.
 */
package es.obvevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.jupiter.api.Test;

/**
 * Deteccao do banco e sequencias no Firebird que .ci/run instala (banco, usuario, DUAL e SEQ_TESTE).
 */
class ConexaoFirebirdTest {

    @Test
    void sequenciasNoFirebird() {
        // Builds its own factory from the shared unit, with the JDBC URL, user, password and
        // Firebird dialect overriding the unit settings. PersistenceManagerFactory is not used
        // here because it only reads system properties.
        final EntityManagerFactory fabrica = Persistence.createEntityManagerFactory(PersistenceManagerFactory.UNIDADE,
                Map.of("javax.persistence.jdbc.url",
                        "jdbc:firebirdsql://localhost:3050//var/lib/firebird/3.0/data/obvevo_teste.fdb",
                        "javax.persistence.jdbc.user", "OBVEVO", "javax.persistence.jdbc.password", "obvevo",
                        "hibernate.dialect", "org.hibernate.dialect.FirebirdDialect"));
        try (Conexao conexao = new Conexao(fabrica.createEntityManager(), null)) {
            assertTrue(conexao.ehFirebird());
            assertFalse(conexao.ehPostgreSql());
            final long primeiro = conexao.getNextSequence("SEQ_TESTE");
            // Expects getValorDaSequenceIncrementando to return the value right after
            // getNextSequence's. For example, if the first call gives 10, the second must give 11.
            assertEquals(primeiro + 1, conexao.getValorDaSequenceIncrementando("SEQ_TESTE"));
        } finally {
            // Closes the factory even when an assertion fails, because try-with-resources only
            // closes the Conexao.
            fabrica.close();
        }
    }
}
