package es.obvevo;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Uma {@link EntityManagerFactory} por processo, da unidade "obvevo" de META-INF/persistence.xml; propriedades do
 * sistema (-Djavax.persistence.jdbc.url=...) sobrepoem as configuracoes da unidade.
 */
public final class PersistenceManagerFactory {

    public static final String UNIDADE = "obvevo";

    private static EntityManagerFactory factory;

    private PersistenceManagerFactory() {
    }

    /**
     * Synchronized so concurrent first calls build a single factory. The factory is created
     * lazily, is reused by every later call, and is never closed in this class.
     */
    public static synchronized EntityManager createEntityManager() {
        if (factory == null) {
            factory = Persistence.createEntityManagerFactory(UNIDADE, System.getProperties());
        }
        return factory.createEntityManager();
    }
}
