/*
 * Swing internal frame for managing local operator accounts (name, numeric PIN, level) stored in
 * tboperadores. Every change to the search box reruns a LIKE query and replaces the table model.
 * Clicking a row copies its cells into the form and switches the buttons to edit mode. Add, change
 * and remove each validate or confirm first, then run one prepared statement on the frame's
 * connection, clear the form and search again so the table shows the write. The disabled Id field
 * is the shared state: empty means a new record, filled means the clicked row.
 */
package br.com.os.telas;

import br.com.os.dal.ModuloConexao;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.proteanit.sql.DbUtils;

public class TelaOperadores extends JInternalFrame {

	/**
	 * One connection is taken when the frame is built and reused by every query and write below.
	 */
	private Connection conexao = ModuloConexao.conectorLocal();

	private JTextField txtPesquisar;
	private JTable tblOperadores;
	/**
	 * Disabled so it can only be filled from a clicked row; alterar and remover treat empty text
	 * as no record selected.
	 */
	private JTextField txtId;
	private JTextField txtNome;
	private JTextField txtPin;
	private JComboBox<String> cboNivel;
	private JButton btnAdicionar;
	private JButton btnAlterar;
	private JButton btnRemover;

	public TelaOperadores() {
		super("Usuários locais", true, true, true, true);
		montarTela();
		setSize(500, 450);
		// Must run after montarTela because the query reads txtPesquisar and fills tblOperadores;
		// with an empty search the pattern is "%%", which lists every operator whose name is not
		// null.
		pesquisar();
	}

	private void montarTela() {
		JPanel painelPesquisa = new JPanel(new BorderLayout(5, 5));
		painelPesquisa.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		txtPesquisar = new JTextField();
		// Each insertion or removal fires its own query, so typing "ana" runs three searches, one
		// per character.
		txtPesquisar.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				pesquisar();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				pesquisar();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				pesquisar();
			}
		});
		painelPesquisa.add(new JLabel("Pesquisar usuário local (nome):"), BorderLayout.NORTH);
		painelPesquisa.add(txtPesquisar, BorderLayout.CENTER);

		tblOperadores = new JTable();
		tblOperadores.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				setarCampos();
			}
		});
		JScrollPane barraRolagem = new JScrollPane(tblOperadores);
		barraRolagem.setPreferredSize(new Dimension(460, 150));

		JPanel painelCampos = new JPanel(new GridLayout(4, 2, 5, 8));
		painelCampos.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		txtId = new JTextField();
		txtId.setEnabled(false);
		txtNome = new JTextField();
		txtPin = new JTextField();
		cboNivel = new JComboBox<>(new String[] { "comum", "admin" });

		painelCampos.add(new JLabel("Id:"));
		painelCampos.add(txtId);
		painelCampos.add(new JLabel("*Nome:"));
		painelCampos.add(txtNome);
		painelCampos.add(new JLabel("*PIN (numérico, para entrar no PDV):"));
		painelCampos.add(txtPin);
		painelCampos.add(new JLabel("Nível (admin gerencia usuários e financeiro):"));
		painelCampos.add(cboNivel);

		JPanel painelBotoes = new JPanel();
		btnAdicionar = new JButton("Adicionar");
		btnAdicionar.addActionListener(e -> adicionar());
		btnAlterar = new JButton("Alterar");
		btnAlterar.addActionListener(e -> alterar());
		// Alterar and Remover start disabled and are only enabled by setarCampos once a row is
		// clicked.
		btnAlterar.setEnabled(false);
		btnRemover = new JButton("Remover");
		btnRemover.addActionListener(e -> remover());
		btnRemover.setEnabled(false);
		JButton btnLimpar = new JButton("Limpar");
		btnLimpar.addActionListener(e -> limparCampos());
		painelBotoes.add(btnAdicionar);
		painelBotoes.add(btnAlterar);
		painelBotoes.add(btnRemover);
		painelBotoes.add(btnLimpar);

		JPanel painelSul = new JPanel(new BorderLayout());
		painelSul.add(painelCampos, BorderLayout.NORTH);
		painelSul.add(painelBotoes, BorderLayout.SOUTH);

		setLayout(new BorderLayout());
		add(painelPesquisa, BorderLayout.NORTH);
		add(barraRolagem, BorderLayout.CENTER);
		add(painelSul, BorderLayout.SOUTH);
	}

	private void pesquisar() {
		// setarCampos reads cells by index 0 to 3, so reordering these columns would put values
		// into the wrong form fields.
		String sql = "SELECT idoperador AS Id, nome AS Nome, pin AS PIN, nivel AS Nível FROM tboperadores WHERE nome LIKE ? ORDER BY nome";
		try (PreparedStatement ps = conexao.prepareStatement(sql)) {
			ps.setString(1, "%" + txtPesquisar.getText().trim() + "%");
			try (ResultSet rs = ps.executeQuery()) {
				tblOperadores.setModel(DbUtils.resultSetToTableModel(rs));
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Erro ao pesquisar: " + e.getMessage());
		}
	}

	private void setarCampos() {
		int linha = tblOperadores.getSelectedRow();
		// A click outside any row leaves the selection at -1, and the form is left as it was.
		if (linha < 0) {
			return;
		}
		txtId.setText(tblOperadores.getValueAt(linha, 0).toString());
		txtNome.setText(String.valueOf(tblOperadores.getValueAt(linha, 1)));
		txtPin.setText(String.valueOf(tblOperadores.getValueAt(linha, 2)));
		// For this non-editable combo, a value that is not one of its two items leaves the
		// previous choice selected.
		cboNivel.setSelectedItem(String.valueOf(tblOperadores.getValueAt(linha, 3)));
		btnAdicionar.setEnabled(false);
		btnAlterar.setEnabled(true);
		btnRemover.setEnabled(true);
	}

	private boolean validarCampos() {
		// Both checks use the trimmed text, so a name made only of spaces counts as empty.
		if (txtNome.getText().trim().isEmpty() || txtPin.getText().trim().isEmpty()) {
			JOptionPane.showMessageDialog(null, "Preencha Nome e PIN");
			return false;
		}
		// Example: " 0123 " trims to "0123" and passes, while "12a" or "-12" fails; the PIN is
		// then bound as a string, so leading zeros reach the statement.
		if (!txtPin.getText().trim().matches("\\d+")) {
			JOptionPane.showMessageDialog(null, "O PIN deve conter apenas números");
			return false;
		}
		return true;
	}

	private void adicionar() {
		if (!validarCampos()) {
			return;
		}
		// New operators are always inserted with ativo set to 1; the id is left to the database
		// and is not read back.
		String sql = "INSERT INTO tboperadores(nome, pin, ativo, nivel) VALUES (?,?,1,?)";
		try (PreparedStatement ps = conexao.prepareStatement(sql)) {
			ps.setString(1, txtNome.getText().trim());
			ps.setString(2, txtPin.getText().trim());
			ps.setString(3, (String) cboNivel.getSelectedItem());
			ps.executeUpdate();
			JOptionPane.showMessageDialog(null, "Usuário local adicionado com sucesso");
			// Clearing first puts the buttons back in add mode; the search then reloads the table
			// with the current filter text.
			limparCampos();
			pesquisar();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Erro ao adicionar: " + e.getMessage());
		}
	}

	private void alterar() {
		if (txtId.getText().isEmpty()) {
			JOptionPane.showMessageDialog(null, "Pesquise e selecione um operador na tabela antes de alterar");
			return;
		}
		if (!validarCampos()) {
			return;
		}
		String sql = "UPDATE tboperadores SET nome=?, pin=?, nivel=? WHERE idoperador=?";
		try (PreparedStatement ps = conexao.prepareStatement(sql)) {
			ps.setString(1, txtNome.getText().trim());
			ps.setString(2, txtPin.getText().trim());
			ps.setString(3, (String) cboNivel.getSelectedItem());
			// The id text from the clicked row is the only key of the UPDATE, so it still targets
			// that row even after name or PIN are edited.
			ps.setString(4, txtId.getText());
			ps.executeUpdate();
			JOptionPane.showMessageDialog(null, "Usuário local alterado com sucesso");
			limparCampos();
			pesquisar();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Erro ao alterar: " + e.getMessage());
		}
	}

	private void remover() {
		if (txtId.getText().isEmpty()) {
			JOptionPane.showMessageDialog(null, "Pesquise e selecione um operador na tabela antes de remover");
			return;
		}
		// Closing the dialog returns CLOSED_OPTION, which cancels the removal just as No does.
		int confirm = JOptionPane.showConfirmDialog(null,
				"Tem certeza que deseja remover este usuário local?", "Atenção",
				JOptionPane.YES_NO_OPTION);
		if (confirm != JOptionPane.YES_OPTION) {
			return;
		}
		String sql = "DELETE FROM tboperadores WHERE idoperador=?";
		try (PreparedStatement ps = conexao.prepareStatement(sql)) {
			ps.setString(1, txtId.getText());
			ps.executeUpdate();
			JOptionPane.showMessageDialog(null, "Usuário local removido com sucesso");
			limparCampos();
			pesquisar();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Erro ao remover: " + e.getMessage());
		}
	}

	private void limparCampos() {
		// setText(null) leaves the fields empty, the state alterar and remover read as nothing
		// selected.
		txtId.setText(null);
		txtNome.setText(null);
		txtPin.setText(null);
		cboNivel.setSelectedIndex(0);
		btnAdicionar.setEnabled(true);
		btnAlterar.setEnabled(false);
		btnRemover.setEnabled(false);
	}
}
