/*
 * Wraps a JPA EntityManager to save and delete entities, run JPQL and native SQL queries and
 * manage transactions, filling audit fields and handing full audit records to RegistraLogCompleto.
 * Constructors either create a manager through PersistenceManagerFactory or take one from the
 * caller, and resolve the database type once through TipoBancoUtil; that type later picks the
 * sequence SQL dialect. Entities implementing EntidadeComCamposDeLog get their creator and updater
 * fields stamped from dadosParaLog before being written, and EntidadeComTabelasDeLog entities get
 * a record from a lazily built RegistraLogCompleto, so both need an operator. Callers mark
 * transactions with beginTransaction, commitTransaction and rollbackTransaction, and close
 * releases the log recorder before the manager.
 */
package es.obvevo;

import es.brucutu.business.ExceptionBusiness;
import es.brucutu.business.TpSgdbType;
import es.brucutu.dao.interfaces.DadosParaLog;
import es.brucutu.dao.interfaces.EntidadeComCamposDeLog;
import es.brucutu.dao.interfaces.EntidadeComTabelasDeLog;
import es.obvevo.log.RegistraLogCompleto;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.Query;

import org.hibernate.Hibernate;

public class Conexao implements AutoCloseable {

    /**
     * Every operation runs against this manager, and close closes it even when the caller supplied
     * it.
     */
    private final EntityManager entityManager;

    /**
     * Null when built with the no-arg constructor; saving or deleting a log-bearing entity then
     * throws InvalidParameterException.
     */
    private final DadosParaLog dadosParaLog;

    /**
     * Resolved once at construction; it drives the ehFirebird, ehOracle and ehPostgreSql checks
     * and the sequence SQL.
     */
    private final TpSgdbType tipoSgdb;

    /**
     * Created on first need by getRegistrarLogCompleto and closed in close.
     */
    private RegistraLogCompleto registraLogCompleto;
    /**
     * Null until the FAZ_LOG_INSERCAO parameter has been read successfully; after that the answer
     * is reused for the life of this connection.
     */
    private Boolean registraLogInsercao = null;

    /**
     * Cria a conexao sem operador vinculado.
     */
    public Conexao() {
        try {
            dadosParaLog = null;
            entityManager = PersistenceManagerFactory.createEntityManager();
            // A failed type lookup closes the new manager before the error reaches the catch
            // below, which wraps it in a RuntimeException.
            tipoSgdb = resolverTipoSgdbFechandoSeFalhar(entityManager);
        } catch (final Exception exception) {
            throw new RuntimeException("Erro ao tentar obter conexão ao banco de dados.", exception);
        }
    }

    /**
     * Cria a conexao vinculada a um {@link EntityManager} fornecido pelo chamador.
     */
    public Conexao(EntityManager pEntityManager, DadosParaLog pDadosParaLog) {
        entityManager = pEntityManager;
        dadosParaLog = pDadosParaLog;
        // Here a type lookup failure propagates unwrapped and the supplied manager is left open.
        tipoSgdb = new TipoBancoUtil(entityManager).getTpSgbd();
    }

    /**
     * Cria a conexao vinculada ao operador.
     */
    public Conexao(DadosParaLog operadorLogado) {
        try {
            dadosParaLog = operadorLogado;
            entityManager = PersistenceManagerFactory.createEntityManager();
            tipoSgdb = resolverTipoSgdbFechandoSeFalhar(entityManager);
        } catch (final Exception exception) {
            throw new RuntimeException("Erro ao tentar obter conexao ao banco de dados.", exception);
        }
    }

    /**
     * Closes the manager quietly on any RuntimeException and rethrows that same exception, so a
     * constructor that fails does not leave an open EntityManager behind.
     */
    static TpSgdbType resolverTipoSgdbFechandoSeFalhar(EntityManager pEntityManager) {
        try {
            return new TipoBancoUtil(pEntityManager).getTpSgbd();
        } catch (RuntimeException erroTipoSgdb) {
            fechaSilenciosamente(pEntityManager);
            throw erroTipoSgdb;
        }
    }

    /**
     * Null or already closed managers are skipped, and errors from close are swallowed so they
     * cannot replace the exception that triggered the cleanup.
     */
    private static void fechaSilenciosamente(final EntityManager pEntityManager) {
        if (pEntityManager == null) {
            return;
        }

        try {
            if (pEntityManager.isOpen()) {
                pEntityManager.close();
            }
        } catch (RuntimeException ignored) {
            // preserva o erro original da criacao da conexao
        }
    }

    /**
     * The full log is recorded before the audit fields are stamped and before the merge. Merge
     * returns the managed copy, which is what comes back, so callers must keep the return value.
     * The flush sends the update at once, so database errors appear here rather than at commit.
     */
    public <T> T atualizar(T entidade) {
        if (entidade instanceof EntidadeComTabelasDeLog) {
            getRegistrarLogCompleto().registrarLogCompletoAtualizacao((EntidadeComTabelasDeLog) entidade);
        }

        if (entidade instanceof EntidadeComCamposDeLog) {
            entidade = (T) setaCamposDeLogSimples((EntidadeComCamposDeLog) entidade);
        }

        entidade = entityManager.merge(entidade);

        entityManager.flush();

        return entidade;
    }

    /**
     * Runs a native update or delete and returns the affected row count, with no flush and no
     * audit logging.
     */
    public int atualizarNativo(ConsultaComParametros consulta) {
        Query query = entityManager.createNativeQuery(consulta.getConsulta().toString().trim());
        if (consulta.getParametros() != null) {
            // Each map key is bound as a named parameter; a null map means the query has no
            // parameters.
            for (String param : consulta.getParametros().keySet()) {
                query.setParameter(param, consulta.getParametros().get(param));
            }
        }
        return query.executeUpdate();
    }

    public void beginTransaction() {
        entityManager.getTransaction().begin();
    }

    public <T> T buscar(Class<T> classe, Object key) {
        return entityManager.find(classe, key);
    }

    public <T> List<T> buscar(ConsultaComParametros consulta) {
        // The class is only checked for presence here; the query text alone decides the result
        // type.
        if (consulta.getClasse() == null) {
            throw new RuntimeException("A classe é obrigatória.");
        }
        Query query = entityManager.createQuery(consulta.getConsulta().toString().trim());
        if (consulta.getParametros() != null) {
            for (String param : consulta.getParametros().keySet()) {
                query.setParameter(param, consulta.getParametros().get(param));
            }
        }
        return query.getResultList();
    }

    public final <T> List<T> buscarPaginada(ConsultaComParametros consulta, Integer numeroPaginaAtual,
            Integer registrosPorPagina) {
        if (consulta.getClasse() == null) {
            throw new RuntimeException("A classe é obrigatória.");
        }
        // Pages start at 1: page 3 with 20 rows per page gives first result (3 - 1) * 20 = 40, so
        // rows 40 to 59 are returned.
        Integer primeiroResultado = (numeroPaginaAtual - 1) * registrosPorPagina;
        final Query query = entityManager.createQuery(consulta.getConsulta().toString().trim());
        query.setFirstResult(primeiroResultado);
        query.setMaxResults(registrosPorPagina);

        if (consulta.getParametros() != null) {
            for (String param : consulta.getParametros().keySet()) {
                query.setParameter(param, consulta.getParametros().get(param));
            }
        }
        return query.getResultList();
    }

    public final <T> List<T> buscarPaginadaSqlNativo(ConsultaComParametros consulta, Integer numeroPaginaAtual,
            Integer registrosPorPagina) {
        // Same page arithmetic as buscarPaginada, but native SQL and no class check.
        Query query = entityManager.createNativeQuery(consulta.getConsulta().toString().trim());
        Integer primeiroResultado = (numeroPaginaAtual - 1) * registrosPorPagina;
        query.setFirstResult(primeiroResultado);
        query.setMaxResults(registrosPorPagina);
        if (consulta.getParametros() != null) {
            for (String param : consulta.getParametros().keySet()) {
                query.setParameter(param, consulta.getParametros().get(param));
            }
        }
        return query.getResultList();
    }

    public final <T> T buscarPrimeiroResultado(ConsultaComParametros consulta) {
        Query query = entityManager.createQuery(consulta.getConsulta().toString().trim());

        T primeiroResultado = null;
        try {
            // Asking for at most one row keeps this from failing when several rows match; the
            // first row is returned, or null when the list is empty.
            query.setFirstResult(0);
            query.setMaxResults(1);

            if (consulta.getParametros() != null) {
                for (String param : consulta.getParametros().keySet()) {
                    query.setParameter(param, consulta.getParametros().get(param));
                }
            }

            List<T> list = query.getResultList();

            if (!list.isEmpty()) {
                primeiroResultado = list.get(0);
            }
        } catch (javax.persistence.NoResultException noResult) {
            // Se não possuir resultados, retorna null.
        }
        return primeiroResultado;
    }

    public final <T> T buscarResultadoUnico(final ConsultaComParametros consulta) {
        Query query = entityManager.createQuery(consulta.getConsulta().toString().trim());
        T resultado = null;
        try {

            if (consulta.getParametros() != null) {
                for (String param : consulta.getParametros().keySet()) {
                    query.setParameter(param, consulta.getParametros().get(param));
                }
            }
            // No row yields null, while more than one row reaches the caller as
            // NonUniqueResultException.
            resultado = (T) query.getSingleResult();
        } catch (final javax.persistence.NoResultException noResult) {
            // Se não possuir resultados, retorna null.
        } catch (final javax.persistence.NonUniqueResultException noUniqueResult) {
            throw noUniqueResult;
        }
        return resultado;
    }

    public final Object buscarPrimeiroResultadoNativo(final ConsultaComParametros consulta) {
        // Native SQL counterpart of buscarPrimeiroResultado; each row comes back as a single value
        // or an Object[] when several columns are selected.
        Query query = entityManager.createNativeQuery(consulta.getConsulta().toString().trim());
        Object primeiroResultado = null;
        try {
            query.setFirstResult(0);
            query.setMaxResults(1);

            if (consulta.getParametros() != null) {
                for (String param : consulta.getParametros().keySet()) {
                    query.setParameter(param, consulta.getParametros().get(param));
                }
            }

            List<Object> list = query.getResultList();

            if (!list.isEmpty()) {
                primeiroResultado = list.get(0);
            }
        } catch (final javax.persistence.NoResultException noResult) {
            // Se não possuir resultados, retorna null.
        } catch (final javax.persistence.NonUniqueResultException noUniqueResult) {
            // ignorado, retorna o que tiver sido obtido
        }

        return primeiroResultado;
    }

    /**
     * Returns null when no row matches and throws when several do; the sequence lookups and the
     * insert-log parameter check rely on it.
     */
    public final Object buscarResultadoUnicoNativo(ConsultaComParametros consulta) {
        Query query = entityManager.createNativeQuery(consulta.getConsulta().toString().trim());

        try {

            if (consulta.getParametros() != null) {
                for (String param : consulta.getParametros().keySet()) {
                    query.setParameter(param, consulta.getParametros().get(param));
                }
            }

            return query.getSingleResult();
        } catch (javax.persistence.NoResultException noResult) {
            // Se não possuir resultados, retorna null.
            return null;
        } catch (javax.persistence.NonUniqueResultException noUniqueResult) {
            throw noUniqueResult;
        }
    }

    public final List<Object> buscarSqlNativo(ConsultaComParametros consulta) {
        Query query = entityManager.createNativeQuery(consulta.getConsulta().toString().trim());
        if (consulta.getParametros() != null) {
            for (String param : consulta.getParametros().keySet()) {
                query.setParameter(param, consulta.getParametros().get(param));
            }
        }
        return query.getResultList();
    }

    public void clearEntityManager() {
        // Detaches every managed entity, so changes not yet flushed are not written.
        entityManager.clear();
    }

    /**
     * Fecha a conexao do operador.
     */
    @Override
    public void close() {
        // The recorder is closed first and its failure ignored so that the manager below still
        // gets closed.
        if (registraLogCompleto != null) {
            try {
                registraLogCompleto.close();
            } catch (Exception exception) {
                // falha ao fechar o registro de log nao impede o fechamento da conexao
            }
        }

        entityManager.close();
    }

    public void commitTransaction() {
        entityManager.getTransaction().commit();
    }

    public Boolean ehFirebird() {
        // equals never yields null, so these Boolean results are always true or false.
        return TpSgdbType.FIREBIRD.equals(tipoSgdb);
    }

    public Boolean ehOracle() {
        return TpSgdbType.ORACLE.equals(tipoSgdb);
    }

    public Boolean ehPostgreSql() {
        return TpSgdbType.POSTGRESQL.equals(tipoSgdb);
    }

    public <T> void excluir(T entidade) {
        if (entidade instanceof EntidadeComTabelasDeLog) {
            // The deletion log is recorded before the row is removed.
            getRegistrarLogCompleto().registrarLogCompletoDelecao((EntidadeComTabelasDeLog) entidade);
        }

        // Remove needs a managed instance, so a detached entity is merged first and the managed
        // copy is removed.
        entidade = entityManager.merge(entidade);
        entityManager.remove(entidade);

        entityManager.flush();
    }

    /**
     * Runs a JPQL bulk update or delete, which needs an active transaction, then flushes.
     */
    public void executarHql(final ConsultaComParametros operacao) {
        final Query query = entityManager.createQuery(operacao.getConsulta().toString().trim());
        if (operacao.getParametros() != null) {
            for (String param : operacao.getParametros().keySet()) {
                query.setParameter(param, operacao.getParametros().get(param));
            }
        }
        query.executeUpdate();

        entityManager.flush();
    }

    public final int executarSql(final ConsultaComParametros operacao) {
        final Query query = entityManager.createNativeQuery(operacao.getConsulta().toString().trim());
        if (operacao.getParametros() != null) {
            for (String param : operacao.getParametros().keySet()) {
                query.setParameter(param, operacao.getParametros().get(param));
            }
        }
        return query.executeUpdate();
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    public <T> T getReference(Class<T> classe, Object key) {
        return entityManager.getReference(classe, key);
    }

    public Long getValorDaSequenceIncrementando(final String nomeDaSequence) {
        final ConsultaComParametros consulta = new ConsultaComParametros();

        // Only Firebird and Oracle have sequence SQL; any other type, PostgreSQL included, throws
        // ExceptionBusiness. The sequence name is pasted into the SQL as given.
        if (ehFirebird()) {
            consulta.concatenar("SELECT GEN_ID(" + nomeDaSequence + ", 1) from DUAL");
        } else if (ehOracle()) {
            consulta.concatenar("select " + nomeDaSequence + ".nextval from DUAL ");
        } else {
            throw new ExceptionBusiness("Não implementado para o Banco de dados utilizado");
        }
        final Number result = (Number) buscarResultadoUnicoNativo(consulta);

        return result.longValue();
    }

    public <T> T inserir(T entidade) {
        // Audit fields are stamped before persist so they are part of the inserted row.
        if (entidade instanceof EntidadeComCamposDeLog) {
            entidade = (T) setaCamposDeLogSimples((EntidadeComCamposDeLog) entidade);
        }

        entityManager.persist(entidade);

        // The flush writes the row before the insertion log is recorded.
        entityManager.flush();

        // The short-circuit means the parameter query only runs for entities with log tables.
        if (entidade instanceof EntidadeComTabelasDeLog && registraLogInsercao()) {
            getRegistrarLogCompleto().registrarLogCompletoInsercao((EntidadeComTabelasDeLog) entidade);
        }

        return entidade;
    }

    public <T> List<T> listar(Class<T> classe) {
        final ConsultaComParametros consulta = new ConsultaComParametros(classe);
        // Selects every row of the entity by its fully qualified class name.
        consulta.concatenar("from " + classe.getName());
        return buscar(consulta);
    }

    public <T> List<T> listar(Class<T> classe, String camposParaOrderBy) {
        final ConsultaComParametros consulta = new ConsultaComParametros(classe);
        // camposParaOrderBy is appended as written, for example "nome desc, id".
        consulta.concatenar("from " + classe.getName() + " order by " + camposParaOrderBy);
        return buscar(consulta);
    }

    /**
     * Same SQL as getValorDaSequenceIncrementando, but intValue keeps only the low 32 bits of
     * values beyond the int range.
     */
    public Integer getNextSequence(final String nomeDaSequence) {
        final ConsultaComParametros consulta = new ConsultaComParametros();

        if (ehFirebird()) {
            consulta.concatenar("SELECT GEN_ID(" + nomeDaSequence + ", 1) FROM DUAL");
        } else if (ehOracle()) {
            consulta.concatenar("SELECT " + nomeDaSequence + ".nextval FROM DUAL ");
        } else {
            throw new ExceptionBusiness("Não implementado para o Banco de dados utilizado");
        }

        final Number result = (Number) buscarResultadoUnicoNativo(consulta);

        return result.intValue();
    }

    public void rollbackTransaction() {
        // Rolling back only an active transaction lets this run in a finally block after a commit
        // without throwing.
        if (entityManager.getTransaction().isActive()) {
            entityManager.getTransaction().rollback();
        }
    }

    private RegistraLogCompleto getRegistrarLogCompleto() {
        if (dadosParaLog == null) {
            throw new InvalidParameterException(
                    "Setar o OperadorLogado é obrigatório para alterações de entidades com log");
        }

        // One recorder is built per connection, bound to this Conexao and the operator, and reused
        // by every later save.
        if (registraLogCompleto == null) {
            registraLogCompleto = new RegistraLogCompleto(this, dadosParaLog);
        }
        return registraLogCompleto;
    }

    private EntidadeComCamposDeLog setaCamposDeLogSimples(final EntidadeComCamposDeLog model) {
        if (dadosParaLog == null) {
            throw new InvalidParameterException(
                    "Setar o OperadorLogado é obrigatório para alterações de entidades com log");
        }

        // Creator and creation date are set only when empty, so updates keep the original values
        // while the updater fields below are overwritten on every save.
        if (model.getOperadorCriador() == null) {
            model.setOperadorCriador(dadosParaLog);
        }

        if (model.getDataCriacao() == null) {
            // Dates come from the recorder, so this creates it even for entities without log
            // tables.
            model.setDataCriacao(getRegistrarLogCompleto().getDataAtual());
        }

        model.setOperadorAtualizador(dadosParaLog);
        model.setDataAtualizacao(getRegistrarLogCompleto().getDataAtual());

        return model;
    }

    public boolean transacaoEstaAtiva() {
        return getEntityManager().getTransaction().isActive();
    }

    private boolean registraLogInsercao() {
        if (registraLogInsercao == null) {
            try {
                final ConsultaComParametros consulta = new ConsultaComParametros();
                // Counts W_PARAMETRO rows with that name and the value 'true'; any count above 0
                // turns insertion logging on.
                consulta.concatenar(
                        " SELECT COUNT(*) FROM W_PARAMETRO WHERE NOME = 'FAZ_LOG_INSERCAO' AND VALOR = 'true' ");
                final Number cont = (Number) buscarResultadoUnicoNativo(consulta);
                registraLogInsercao = cont.intValue() > 0;

            } catch (final Exception exception) {
                // A failure is wrapped and nothing is cached, so the next insert queries the
                // parameter again.
                throw new ExceptionBusiness("Erro ao ler o parametro FAZ_LOG_INSERCAO", exception);
            }
        }
        return registraLogInsercao;
    }

    /**
     * Unlike inserir, this neither flushes nor checks FAZ_LOG_INSERCAO, so entities with log
     * tables are always logged on insert.
     */
    public <T> T inserirLogCompleto(T entidade) {
        if (entidade instanceof EntidadeComCamposDeLog) {
            entidade = (T) setaCamposDeLogSimples((EntidadeComCamposDeLog) entidade);
        }

        entityManager.persist(entidade);

        if (entidade instanceof EntidadeComTabelasDeLog) {
            getRegistrarLogCompleto().registrarLogCompletoInsercao((EntidadeComTabelasDeLog) entidade);
        }

        return entidade;
    }

    public <T> T inserirOuAtualizar(T entidade) {
        if (entidade instanceof EntidadeComCamposDeLog) {
            entidade = (T) setaCamposDeLogSimples((EntidadeComCamposDeLog) entidade);
        }

        // The @Id value picks the path: null persists a new row, while any other value merges. A
        // primitive id comes back boxed, so 0 also merges.
        Object id = getIdGenerico(entidade);

        if (id == null) {
            entityManager.persist(entidade);
            if (entidade instanceof EntidadeComTabelasDeLog && registraLogInsercao()) {
                getRegistrarLogCompleto().registrarLogCompletoInsercao((EntidadeComTabelasDeLog) entidade);
            }
        } else {
            if (entidade instanceof EntidadeComTabelasDeLog) {
                getRegistrarLogCompleto().registrarLogCompletoAtualizacao((EntidadeComTabelasDeLog) entidade);
            }
            // Only this branch replaces entidade with the managed copy returned by merge.
            entidade = entityManager.merge(entidade);
        }

        entityManager.flush();

        return entidade;
    }

    public Object getIdGenerico(Object object) {
        if (object == null) {
            return null;
        }

        // Unproxying lets reflection read the real entity's fields instead of the proxy's.
        object = Hibernate.unproxy(object);
        Class<?> classe = object.getClass();
        // Walks from the entity class up through its superclasses; in each class fields are
        // checked before methods and the first @Id found wins. If none is found,
        // IllegalStateException is thrown.
        for (Class<?> atual = classe; atual != null; atual = atual.getSuperclass()) {
            for (Field field : atual.getDeclaredFields()) {
                if (field.isAnnotationPresent(Id.class)) {
                    field.setAccessible(true);
                    try {
                        return field.get(object);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("Erro ao acessar o campo ID da entidade: " + classe.getName(), e);
                    }
                }
            }
            for (Method metodo : atual.getDeclaredMethods()) {
                if (metodo.isAnnotationPresent(Id.class)) {
                    metodo.setAccessible(true);
                    try {
                        return metodo.invoke(object);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException("Erro ao acessar o campo ID da entidade: " + classe.getName(), e);
                    }
                }
            }
        }

        throw new IllegalStateException("Nenhum campo @Id encontrado na entidade: " + classe.getName());
    }

    public <T, ID> void excluirPorId(Class<T> classe, ID id) {
        // A missing row throws with the class simple name and id; otherwise deletion goes through
        // excluir, which logs and flushes.
        T entidade = entityManager.find(classe, id);

        if (entidade == null) {
            throw new RuntimeException("Entidade " + classe.getSimpleName() + " com ID " + id + " não encontrada.");
        }

        excluir(entidade);
    }

}
