/*
 * Runs a small walkthrough on a factory that registers Produto. It inserts two products, reads
 * them back by id, renames the first and deletes the second, then commits. Afterwards it reads the
 * products again and prints the W_LOG rows for both ids. ConexaoTest reuses criarFabrica.
 */
package es.obvevo.exemplo;

import es.obvevo.Conexao;
import es.obvevo.ConsultaComParametros;
import es.obvevo.PersistenceManagerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Exemplo da Conexao: insere, lista, atualiza e exclui produtos numa transacao e mostra o que leu e o W_LOG.
 */
public final class Exemplo {

    private Exemplo() {
    }

    /**
     * A unidade de persistencia, com as propriedades do sistema, mais a entidade do exemplo.
     */
    public static EntityManagerFactory criarFabrica() {
        // A copy, so the extra entries below do not leak into the JVM's system properties.
        final Map<Object, Object> propriedades = new HashMap<>(System.getProperties());
        // Registers Produto as an entity without listing it in persistence.xml.
        propriedades.put("hibernate.ejb.loaded.classes", List.of(Produto.class));
        // Creates or alters EXEMPLO_PRODUTO to match the entity when the factory starts.
        propriedades.put("hibernate.hbm2ddl.auto", "update");
        return Persistence.createEntityManagerFactory(PersistenceManagerFactory.UNIDADE, propriedades);
    }

    public static void main(String[] args) {
        final EntityManagerFactory fabrica = criarFabrica();
        try (Conexao conexao = new Conexao(fabrica.createEntityManager(), new Operador("exemplo"))) {
            conexao.beginTransaction();
            final Produto caneta = conexao.inserir(new Produto("caneta"));
            conexao.inserir(new Produto("lapis"));

            final ConsultaComParametros consulta = new ConsultaComParametros(Produto.class);
            // Ordering by id makes index 0 the caneta and index 1 the lapis, assuming no newer
            // products were inserted in between.
            consulta.concatenar("from Produto where id >= :id order by id");
            consulta.getParametros().put("id", caneta.getId());
            final List<Produto> produtos = conexao.buscar(consulta);
            produtos.get(0).setNome("caneta azul");
            conexao.atualizar(produtos.get(0));
            conexao.excluir(produtos.get(1));
            conexao.commitTransaction();

            conexao.clearEntityManager();
            // After the commit and clear, this reruns the same query against the database, so the
            // deleted lapis no longer appears.
            conexao.buscar(consulta).forEach(System.out::println);

            final ConsultaComParametros log = new ConsultaComParametros();
            log.concatenar("SELECT OPERACAO, CLASSE, ID_ENTIDADE, OPERADOR, DATA_HORA, VALORES FROM W_LOG");
            log.concatenar(" WHERE ID_ENTIDADE IN (:caneta, :lapis) ORDER BY DATA_HORA");
            log.getParametros().put("caneta", String.valueOf(caneta.getId()));
            log.getParametros().put("lapis", String.valueOf(produtos.get(1).getId()));
            // A native query with several columns returns each row as an Object[].
            conexao.buscarSqlNativo(log).forEach(linha -> System.out.println(Arrays.toString((Object[]) linha)));
        } finally {
            fabrica.close();
        }
    }
}
