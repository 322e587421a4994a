/*
 * A JPA entity mapped to EXEMPLO_PRODUTO that carries creation and update audit fields and is
 * marked for W_LOG logging. Operators are stored only as their login strings. getOperadorCriador
 * rebuilds an Operador from the stored login, while the updater is exposed as a plain String.
 */
package es.obvevo.exemplo;

import es.brucutu.dao.interfaces.DadosParaLog;
import es.brucutu.dao.interfaces.EntidadeComCamposDeLog;
import es.brucutu.dao.interfaces.EntidadeComTabelasDeLog;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Entidade do exemplo, com campos de log e log completo; o operador e gravado pelo seu login.
 */
@Entity
@Table(name = "EXEMPLO_PRODUTO")
public class Produto implements EntidadeComCamposDeLog, EntidadeComTabelasDeLog {

    /**
     * Left null until the database assigns it on insert, which is what ConexaoTest checks after
     * inserir.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nome;

    /**
     * Holds only the login. A null value makes getOperadorCriador return null.
     */
    private String operadorCriador;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dataCriacao;

    private String operadorAtualizador;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dataAtualizacao;

    /**
     * No-argument constructor for JPA to instantiate loaded rows.
     */
    protected Produto() {
    }

    public Produto(String pNome) {
        nome = pNome;
    }

    public Long getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String pNome) {
        nome = pNome;
    }

    @Override
    public DadosParaLog getOperadorCriador() {
        // Each call builds a new Operador from the stored login, so callers get equal but distinct
        // instances.
        return operadorCriador == null ? null : new Operador(operadorCriador);
    }

    @Override
    public void setOperadorCriador(DadosParaLog operador) {
        operadorCriador = operador.getLogin();
    }

    @Override
    public Date getDataCriacao() {
        return dataCriacao;
    }

    @Override
    public void setDataCriacao(Date data) {
        dataCriacao = data;
    }

    /**
     * Returns the raw login, unlike getOperadorCriador. ConexaoTest compares it directly with
     * "teste".
     */
    public String getOperadorAtualizador() {
        return operadorAtualizador;
    }

    @Override
    public void setOperadorAtualizador(DadosParaLog operador) {
        operadorAtualizador = operador.getLogin();
    }

    public Date getDataAtualizacao() {
        return dataAtualizacao;
    }

    @Override
    public void setDataAtualizacao(Date data) {
        dataAtualizacao = data;
    }

    @Override
    public String toString() {
        // Printed by Exemplo for each product read back after the commit.
        return "Produto " + id + " '" + nome + "' criado por " + operadorCriador + " em " + dataCriacao
                + ", atualizado por " + operadorAtualizador + " em " + dataAtualizacao;
    }
}
