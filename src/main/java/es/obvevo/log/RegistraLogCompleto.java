/*
 * Writes one W_LOG row per change to a logged entity through the caller's Conexao. Each row
 * carries the operation letter (I, A or E), the entity class, its id as text, the operator login,
 * the current date and a text dump of every instance field. The three public entry points differ
 * only in the letter they pass to registrar. registrar builds a parameterised INSERT with
 * ConsultaComParametros and runs it with executarSql. The entity is first unwrapped from any
 * Hibernate proxy, so both the class name and the field values come from the real object.
 */
package es.obvevo.log;

import es.brucutu.dao.interfaces.DadosParaLog;
import es.brucutu.dao.interfaces.EntidadeComTabelasDeLog;
import es.obvevo.ConsultaComParametros;
import es.obvevo.Conexao;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

import org.hibernate.Hibernate;

/**
 * Log completo: grava em W_LOG, pela mesma conexao (e assim na transacao do chamador), cada insercao (I), atualizacao
 * (A) e exclusao (E) de uma {@link EntidadeComTabelasDeLog}, com o operador, a data e os valores dos campos.
 */
public class RegistraLogCompleto implements AutoCloseable {

    private final Conexao conexao;

    private final DadosParaLog dadosParaLog;

    public RegistraLogCompleto(Conexao pConexao, DadosParaLog pDadosParaLog) {
        conexao = pConexao;
        dadosParaLog = pDadosParaLog;
    }

    public void registrarLogCompletoInsercao(EntidadeComTabelasDeLog entidade) {
        registrar(entidade, "I");
    }

    public void registrarLogCompletoAtualizacao(EntidadeComTabelasDeLog entidade) {
        registrar(entidade, "A");
    }

    public void registrarLogCompletoDelecao(EntidadeComTabelasDeLog entidade) {
        registrar(entidade, "E");
    }

    public Date getDataAtual() {
        return new Date();
    }

    private void registrar(EntidadeComTabelasDeLog entidade, String operacao) {
        // Without unproxy, getClass would return the generated proxy subclass, and reflection
        // would read the proxy's own fields instead of the entity's loaded state.
        entidade = (EntidadeComTabelasDeLog) Hibernate.unproxy(entidade);
        final ConsultaComParametros consulta = new ConsultaComParametros();
        consulta.concatenar("INSERT INTO W_LOG (CLASSE, ID_ENTIDADE, OPERACAO, OPERADOR, DATA_HORA, VALORES)");
        consulta.concatenar(" VALUES (:classe, :id, :operacao, :operador, :data, :valores)");
        consulta.getParametros().put("classe", entidade.getClass().getName());
        // String.valueOf turns the id into text, so a null id is stored as "null" rather than
        // rejected.
        consulta.getParametros().put("id", String.valueOf(conexao.getIdGenerico(entidade)));
        consulta.getParametros().put("operacao", operacao);
        consulta.getParametros().put("operador", dadosParaLog.getLogin());
        consulta.getParametros().put("data", getDataAtual());
        consulta.getParametros().put("valores", valoresDosCampos(entidade));
        conexao.executarSql(consulta);
    }

    private static String valoresDosCampos(Object entidade) {
        final StringBuilder valores = new StringBuilder();
        // Walks from the concrete class up through every superclass to Object, so inherited fields
        // are included too.
        for (Class<?> classe = entidade.getClass(); classe != null; classe = classe.getSuperclass()) {
            for (Field field : classe.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // Needed because entity fields are usually private. Without it, field.get throws
                // IllegalAccessException.
                field.setAccessible(true);
                try {
                    // Entries are joined with "; " and have no trailing separator, for example
                    // "id=5; nome=caneta; operadorCriador=teste". Order follows getDeclaredFields,
                    // which the JVM does not fix.
                    valores.append(valores.length() == 0 ? "" : "; ").append(field.getName()).append('=')
                            .append(field.get(entidade));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Erro ao ler o campo " + field.getName(), e);
                }
            }
        }
        return valores.toString();
    }

    /**
     * Nada a liberar: o log e gravado pela propria conexao, que o fecha.
     */
    @Override
    public void close() {
    }
}
