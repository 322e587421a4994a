/*
 * Detects the database vendor by reading the JDBC driver name from the connection behind an
 * EntityManager, and keeps the result per EntityManagerFactory. getTpSgbd checks the shared map
 * first and only opens a connection on a miss.
 */
package es.obvevo;

import es.brucutu.business.ExceptionBusiness;
import es.brucutu.business.TpSgdbType;
import es.brucutu.utils.TreatNull;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.hibernate.engine.spi.SessionImplementor;

public class TipoBancoUtil {

    /**
     * Weak keys let a discarded factory and its entry be collected; the synchronized wrapper
     * allows access from several threads.
     */
    private static final Map<EntityManagerFactory, TpSgdbType> CACHE_POR_FACTORY =
            Collections.synchronizedMap(new WeakHashMap<>());

    private EntityManager entityManager;

    public TipoBancoUtil(final EntityManager pEntityManager) {
        this.entityManager = pEntityManager;
    }

    public TpSgdbType getTpSgbd() {
        final EntityManagerFactory factory = entityManager.getEntityManagerFactory();
        final TpSgdbType memorizado = CACHE_POR_FACTORY.get(factory);
        if (memorizado != null) {
            return memorizado;
        }
        final TpSgdbType tipo = resolverTpSgbd();

        // NAO_IMPLEMENTADO nao e cacheado, permitindo nova resolucao em chamada posterior
        if (tipo != TpSgdbType.NAO_IMPLEMENTADO) {
            CACHE_POR_FACTORY.put(factory, tipo);
        }

        return tipo;
    }

    private TpSgdbType resolverTpSgbd() {
        final String driverName = getDriverName();
        // Matching is on the uppercased driver name and the first substring found wins, checked in
        // the order Firebird, Oracle, PostgreSQL.
        if (driverName.contains("JAYBIRD")) {
            return TpSgdbType.FIREBIRD;
        }
        if (driverName.contains("ORACLE")) {
            return TpSgdbType.ORACLE;
        }
        if (driverName.contains("POSTGRESQL")) {
            return TpSgdbType.POSTGRESQL;
        }
        return TpSgdbType.NAO_IMPLEMENTADO;
    }

    private String getDriverName() {
        final SessionImplementor sessionImplementor = entityManager.unwrap(SessionImplementor.class);
        // The connection comes from the Hibernate session and try-with-resources closes it; an
        // SQLException is wrapped in ExceptionBusiness.
        try (Connection connection = sessionImplementor.getJdbcConnectionAccess().obtainConnection()) {
            final String nomeDoDriver = TreatNull.getString(buscarNomeDoDriver(connection));
            return nomeDoDriver.toUpperCase();
        } catch (SQLException e) {
            throw new ExceptionBusiness("Erro ao obter a connection", e);
        }
    }

    private String buscarNomeDoDriver(final Connection connection) throws SQLException {
        return connection.getMetaData().getDriverName();
    }
}
