/*
 * Exercises Conexao against PostgreSQL. A shared factory is built once, and the W_LOG and
 * W_PARAMETRO tables are recreated from the schema script. Each test then gets a fresh Conexao
 * under operator "teste", with a transaction that is rolled back afterwards. Products are named
 * with a per-instance UUID prefix, so queries and log checks only see the rows the current test
 * made. The log helper turns the W_LOG rows for a product into a string of operation letters,
 * which the tests compare with the expected sequence of inserts, updates and deletes.
 */
package es.obvevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.brucutu.business.ExceptionBusiness;
import es.obvevo.exemplo.Exemplo;
import es.obvevo.exemplo.Operador;
import es.obvevo.exemplo.Produto;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidParameterException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Id;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Os trabalhos da Conexao no PostgreSQL; cada teste roda numa transacao desfeita ao final.
 */
class ConexaoTest {

    private static EntityManagerFactory fabrica;

    private Conexao conexao;

    /**
     * JUnit creates a new instance per test, so every test gets its own prefix. This isolates its
     * rows from committed rows left by other tests or earlier runs.
     */
    private final String prefixo = UUID.randomUUID().toString();

    @BeforeAll
    static void criarEsquema() throws Exception {
        fabrica = Exemplo.criarFabrica();
        try (Conexao conexao = new Conexao(fabrica.createEntityManager(), null)) {
            conexao.beginTransaction();
            // Dropped first so the schema script below starts from an empty W_LOG and W_PARAMETRO.
            // Without this, stale log rows or a leftover FAZ_LOG_INSERCAO value could change the
            // expected results.
            executar(conexao, "DROP TABLE IF EXISTS W_LOG, W_PARAMETRO");
            // The script is split on ';', so no statement in it may contain a semicolon inside a
            // literal or body.
            for (String comando : Files.readString(Path.of("src/main/resources/schema.sql")).split(";")) {
                if (!comando.isBlank()) {
                    executar(conexao, comando);
                }
            }
            conexao.commitTransaction();
        }
    }

    @AfterAll
    static void fecharFabrica() {
        fabrica.close();
    }

    @BeforeEach
    void abrir() {
        // The operator "teste" is what the tests expect in operatorCriador, operadorAtualizador
        // and W_LOG.OPERADOR.
        conexao = new Conexao(fabrica.createEntityManager(), new Operador("teste"));
        conexao.beginTransaction();
    }

    @AfterEach
    void fechar() {
        // Undoes whatever the test left uncommitted, including parameter rows it inserted. Rows
        // the test committed itself stay in the database.
        conexao.rollbackTransaction();
        conexao.close();
    }

    private static int executar(Conexao conexao, String sql) {
        final ConsultaComParametros consulta = new ConsultaComParametros();
        consulta.concatenar(sql);
        return conexao.executarSql(consulta);
    }

    private Produto inserir(String nome) {
        return conexao.inserir(new Produto(prefixo + nome));
    }

    /** As operacoes de W_LOG do produto, com sua classe e seus valores, em ordem alfabetica. */
    private String log(Produto produto) {
        final ConsultaComParametros consulta = new ConsultaComParametros();
        consulta.concatenar("SELECT OPERACAO FROM W_LOG WHERE ID_ENTIDADE = :id AND CLASSE = :classe");
        consulta.concatenar(" AND VALORES LIKE :valores");
        consulta.getParametros().put("id", String.valueOf(produto.getId()));
        consulta.getParametros().put("classe", Produto.class.getName());
        // Matches "nome=<name>;" inside VALORES. This relies on nome being followed by another
        // field in the dump, and it keeps rows for an earlier entity with the same id but another
        // name from matching.
        consulta.getParametros().put("valores", "%nome=" + produto.getNome() + ";%");
        // The letters are sorted and concatenated, so an update plus a delete gives "AE" in any
        // insertion order, and no rows gives "".
        return conexao.buscarSqlNativo(consulta).stream().map(String::valueOf).sorted().collect(Collectors.joining());
    }

    private ConsultaComParametros consultaPorPrefixo(Class<?> classe, String texto) {
        final ConsultaComParametros consulta = new ConsultaComParametros(classe);
        consulta.concatenar(texto);
        // For example, "<uuid>%" matches only products this test instance created.
        consulta.getParametros().put("prefixo", prefixo + "%");
        return consulta;
    }

    @Test
    void abreEFechaPelaUnidadeDePersistencia() {
        for (Conexao aberta : List.of(new Conexao(), new Conexao(new Operador("teste")))) {
            assertTrue(aberta.ehPostgreSql());
            assertFalse(aberta.ehFirebird());
            assertFalse(aberta.ehOracle());
            aberta.close();
            // Shows that close also closes the underlying EntityManager for connections opened
            // through the persistence unit.
            assertFalse(aberta.getEntityManager().isOpen());
        }
        assertTrue(conexao.ehPostgreSql());
    }

    @Test
    void confirmaEDesfazTransacoes() {
        assertTrue(conexao.transacaoEstaAtiva());
        final Produto desfeito = inserir("desfeito");
        conexao.rollbackTransaction();
        assertFalse(conexao.transacaoEstaAtiva());
        // Clearing forces buscar to go to the database instead of returning the instance still
        // cached in the persistence context.
        conexao.clearEntityManager();
        assertNull(conexao.buscar(Produto.class, desfeito.getId()));

        conexao.beginTransaction();
        final Produto confirmado = inserir("confirmado");
        conexao.commitTransaction();
        conexao.clearEntityManager();
        assertFalse(conexao.getEntityManager().contains(confirmado));
        conexao.beginTransaction();
        conexao.excluirPorId(Produto.class, confirmado.getId());
        conexao.commitTransaction();
        // Only "E" appears, because insertions are not logged unless FAZ_LOG_INSERCAO is set. This
        // product and its log row stay committed after the test.
        assertEquals("E", log(confirmado));
    }

    @Test
    void inserirPreencheCamposDeLogESoGravaLogComParametro() {
        final Produto produto = inserir("produto");
        assertNotNull(produto.getId());
        assertEquals("teste", produto.getOperadorCriador().getLogin());
        assertEquals("teste", produto.getOperadorAtualizador());
        assertNotNull(produto.getDataCriacao());
        assertNotNull(produto.getDataAtualizacao());
        // A plain insert writes no W_LOG row without the parameter, while inserirLogCompleto logs
        // "I" regardless.
        assertEquals("", log(produto));
        assertEquals("I", log(conexao.inserirLogCompleto(new Produto(prefixo + "completo"))));
    }

    @Test
    void inserirGravaLogQuandoParametroLigado() {
        // The parameter row is inserted inside the test transaction, so the rollback in fechar
        // removes it again.
        executar(conexao, "INSERT INTO W_PARAMETRO (NOME, VALOR) VALUES ('FAZ_LOG_INSERCAO', 'true')");
        assertEquals("I", log(inserir("produto")));
    }

    @Test
    void atualizarMantemOCriadorEGravaLog() {
        final Produto produto = new Produto(prefixo + "produto");
        // The epoch timestamp is an easy-to-recognise creation date. The test expects this date
        // and the preset creator "ana" to survive both inserir and atualizar, while the updater
        // becomes "teste".
        final Date criacao = new Date(0);
        produto.setOperadorCriador(new Operador("ana"));
        produto.setDataCriacao(criacao);
        conexao.inserir(produto);

        produto.setNome(prefixo + "alterado");
        conexao.clearEntityManager();
        // The product is detached by the clear, and atualizar is expected to return a managed
        // copy.
        assertTrue(conexao.getEntityManager().contains(conexao.atualizar(produto)));
        conexao.clearEntityManager();
        final Produto lido = conexao.buscar(Produto.class, produto.getId());
        assertEquals(prefixo + "alterado", lido.getNome());
        assertEquals("ana", lido.getOperadorCriador().getLogin());
        assertEquals(criacao.getTime(), lido.getDataCriacao().getTime());
        assertEquals("teste", lido.getOperadorAtualizador());
        assertEquals("A", log(produto));
    }

    @Test
    void inserirOuAtualizarPeloId() {
        final Produto produto = conexao.inserirOuAtualizar(new Produto(prefixo + "novo"));
        assertNotNull(produto.getId());
        assertEquals(produto.getId(), conexao.getIdGenerico(produto));
        // getIdGenerico is expected to find the id through an @Id-annotated getter on an arbitrary
        // object, here an anonymous class that returns 7.
        assertEquals(7L, conexao.getIdGenerico(new Object() {
            @Id
            Long getId() {
                return 7L;
            }
        }));

        produto.setNome(prefixo + "alterado");
        conexao.clearEntityManager();
        assertTrue(conexao.getEntityManager().contains(conexao.inserirOuAtualizar(produto)));
        conexao.clearEntityManager();
        assertEquals(prefixo + "alterado", conexao.buscar(Produto.class, produto.getId()).getNome());
        assertEquals("A", log(produto));

        conexao.clearEntityManager();
        // A lazy reference proxy: getIdGenerico and excluir must both work on it. The delete adds
        // "E" after the earlier "A", giving "AE".
        final Produto referencia = conexao.getReference(Produto.class, produto.getId());
        assertEquals(produto.getId(), conexao.getIdGenerico(referencia));
        conexao.excluir(referencia);
        assertEquals("AE", log(produto));
    }

    @Test
    void excluirGravaLogERecusaIdDesconhecido() {
        final Produto produto = inserir("produto");
        conexao.excluir(produto);
        assertNull(conexao.buscar(Produto.class, produto.getId()));
        assertEquals("E", log(produto));

        final RuntimeException erro = assertThrows(RuntimeException.class,
                () -> conexao.excluirPorId(Produto.class, -1L));
        assertTrue(erro.getMessage().contains("não encontrada"));
    }

    @Test
    void buscaPelaChave() {
        final Produto produto = inserir("produto");
        conexao.clearEntityManager();
        assertEquals(prefixo + "produto", conexao.buscar(Produto.class, produto.getId()).getNome());
        assertEquals(prefixo + "produto", conexao.getReference(Produto.class, produto.getId()).getNome());
    }

    @Test
    void consultasJpqlComParametros() {
        inserir("a");
        inserir("b");
        inserir("c");
        final String jpql = "from Produto where nome like :prefixo order by nome";
        assertEquals(3, conexao.<Produto>buscar(consultaPorPrefixo(Produto.class, jpql)).size());
        final List<Produto> pagina = conexao.buscarPaginada(consultaPorPrefixo(Produto.class, jpql), 2, 2);
        assertEquals(List.of(prefixo + "c"), pagina.stream().map(Produto::getNome).collect(Collectors.toList()));
        assertEquals(prefixo + "a",
                conexao.<Produto>buscarPrimeiroResultado(consultaPorPrefixo(Produto.class, jpql)).getNome());
        // A JPQL count(*) comes back as Long. The native count below is cast through Number,
        // because its Java type depends on the driver.
        assertEquals(3L, (Long) conexao.buscarResultadoUnico(
                consultaPorPrefixo(Long.class, "select count(*) from Produto where nome like :prefixo")));

        // listar returns every product in the table, including committed rows from other tests, so
        // the prefix filter is needed.
        final List<String> listados = conexao.listar(Produto.class, "nome desc").stream().map(Produto::getNome)
                .filter(nome -> nome.startsWith(prefixo)).collect(Collectors.toList());
        assertEquals(List.of(prefixo + "c", prefixo + "b", prefixo + "a"), listados);
        assertEquals(3, conexao.listar(Produto.class).stream().filter(p -> p.getNome().startsWith(prefixo)).count());

        // The same JPQL without a result class is expected to fail for both buscar and
        // buscarPaginada.
        assertThrows(RuntimeException.class, () -> conexao.buscar(consultaPorPrefixo(null, jpql)));
        assertThrows(RuntimeException.class, () -> conexao.buscarPaginada(consultaPorPrefixo(null, jpql), 1, 1));
    }

    @Test
    void consultasSqlNativo() {
        inserir("a");
        inserir("b");
        final String sql = "SELECT NOME FROM EXEMPLO_PRODUTO WHERE NOME LIKE :prefixo ORDER BY NOME";
        assertEquals(List.of(prefixo + "a", prefixo + "b"), conexao.buscarSqlNativo(consultaPorPrefixo(null, sql)));
        assertEquals(List.of(prefixo + "b"), conexao.buscarPaginadaSqlNativo(consultaPorPrefixo(null, sql), 2, 1));
        assertEquals(prefixo + "a", conexao.buscarPrimeiroResultadoNativo(consultaPorPrefixo(null, sql)));
        assertEquals(2, ((Number) conexao.buscarResultadoUnicoNativo(consultaPorPrefixo(null,
                "SELECT COUNT(*) FROM EXEMPLO_PRODUTO WHERE NOME LIKE :prefixo"))).intValue());
    }

    @Test
    void alteracoesEmLote() {
        final Produto produto = inserir("a");
        // Each statement appends to the name: first "-hql", then "-sql" through executarSql and
        // again through atualizarNativo. Each native update reports one row. The clear makes the
        // read see the bulk changes, which bypass the persistence context.
        conexao.executarHql(consultaPorPrefixo(null, "update Produto set nome = concat(nome, '-hql') where nome like :prefixo"));
        final String sql = "UPDATE EXEMPLO_PRODUTO SET NOME = NOME || '-sql' WHERE NOME LIKE :prefixo";
        assertEquals(1, conexao.executarSql(consultaPorPrefixo(null, sql)));
        assertEquals(1, conexao.atualizarNativo(consultaPorPrefixo(null, sql)));
        conexao.clearEntityManager();
        assertEquals(prefixo + "a-hql-sql-sql", conexao.buscar(Produto.class, produto.getId()).getNome());
    }

    @Test
    void sequenciaNaoImplementadaNoPostgreSql() {
        // Sequences are expected to be unsupported on PostgreSQL and to raise ExceptionBusiness,
        // unlike on Firebird.
        assertThrows(ExceptionBusiness.class, () -> conexao.getNextSequence("SEQ_TESTE"));
        assertThrows(ExceptionBusiness.class, () -> conexao.getValorDaSequenceIncrementando("SEQ_TESTE"));
    }

    @Test
    void entidadeComLogExigeOperador() {
        final Produto produto = inserir("produto");
        // Without an operator, inserting or deleting a logged entity is expected to be refused
        // with InvalidParameterException.
        try (Conexao semOperador = new Conexao(fabrica.createEntityManager(), null)) {
            assertThrows(InvalidParameterException.class, () -> semOperador.inserir(new Produto(prefixo + "x")));
            assertThrows(InvalidParameterException.class, () -> semOperador.excluir(produto));
        }
    }
}
