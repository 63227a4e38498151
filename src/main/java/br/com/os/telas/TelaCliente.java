/*
 * Lists, adds, changes and removes rows of tbclientes through one local connection taken when the
 * frame is built. Text typed in the search field drives pesquisar, which replaces the whole table
 * model. A click on a row copies its cells into the form through setarCampos and switches the
 * buttons to edit mode. Each successful write clears the form with limparCampos, which switches
 * the buttons back, and then runs the search again so the table shows what was stored. adicionar
 * and alterar share validarCampos and preencher, so the INSERT and the UPDATE bind the same six
 * fields in the same order.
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

public class TelaCliente extends JInternalFrame {

	/**
	 * Taken as the field initialiser runs, before the constructor calls montarTela, and shared by
	 * every query of this frame.
	 */
	private Connection conexao = ModuloConexao.conectorLocal();

	private JTextField txtPesquisar;
	private JTable tblClientes;
	private JTextField txtId;
	private JTextField txtNome;
	private JTextField txtEndereco;
	private JTextField txtTelefone;
	private JTextField txtWhatsapp;
	private JTextField txtEmail;
	private JTextField txtObservacao;
	private JButton btnAdicionar;
	private JButton btnAlterar;
	private JButton btnRemover;

	public TelaCliente() {
		super("Clientes", true, true, true, true);
		montarTela();
		setSize(640, 520);
		// Runs after montarTela because it reads txtPesquisar and writes tblClientes.
		pesquisar();
	}

	private void montarTela() {
		JPanel painelPesquisa = new JPanel(new BorderLayout(5, 5));
		painelPesquisa.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		txtPesquisar = new JTextField();
		// All three callbacks rerun the search, so any change to the text, typed, pasted or
		// deleted, refreshes the table at once.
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
		painelPesquisa.add(new JLabel("Pesquisar cliente (nome):"), BorderLayout.NORTH);
		painelPesquisa.add(txtPesquisar, BorderLayout.CENTER);

		tblClientes = new JTable();
		// setarCampos returns at once when the click selected no row, so a click on empty table
		// space changes nothing.
		tblClientes.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				setarCampos();
			}
		});
		JScrollPane barraRolagem = new JScrollPane(tblClientes);
		barraRolagem.setPreferredSize(new Dimension(600, 150));

		// Seven fixed rows, one per label and field pair. Adding a pair needs this count raised to
		// keep two columns.
		JPanel painelCampos = new JPanel(new GridLayout(7, 2, 5, 8));
		painelCampos.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		txtId = new JTextField();
		// Disabled so the id can only come from a table click; alterar and remover take the row to
		// change from its text.
		txtId.setEnabled(false);
		txtNome = new JTextField();
		txtEndereco = new JTextField();
		txtTelefone = new JTextField();
		txtWhatsapp = new JTextField();
		txtEmail = new JTextField();
		txtObservacao = new JTextField();

		painelCampos.add(new JLabel("Id:"));
		painelCampos.add(txtId);
		painelCampos.add(new JLabel("*Nome:"));
		painelCampos.add(txtNome);
		painelCampos.add(new JLabel("Endereço:"));
		painelCampos.add(txtEndereco);
		painelCampos.add(new JLabel("*Telefone:"));
		painelCampos.add(txtTelefone);
		painelCampos.add(new JLabel("WhatsApp:"));
		painelCampos.add(txtWhatsapp);
		painelCampos.add(new JLabel("E-mail:"));
		painelCampos.add(txtEmail);
		painelCampos.add(new JLabel("Observação:"));
		painelCampos.add(txtObservacao);

		JPanel painelBotoes = new JPanel();
		btnAdicionar = new JButton("Adicionar");
		btnAdicionar.addActionListener(e -> adicionar());
		btnAlterar = new JButton("Alterar");
		btnAlterar.addActionListener(e -> alterar());
		// Alterar and Remover stay off until setarCampos loads a row, and limparCampos turns them
		// off again.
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
		String sql = "SELECT idcli AS Id, nomecli AS Nome, endcli AS Endereço, fonecli AS Telefone,"
				+ " whatsappcli AS WhatsApp, emailcli AS \"E-mail\", obscli AS Observação"
				+ " FROM tbclientes WHERE nomecli LIKE ? ORDER BY nomecli";
		// On failure a dialog shows the error and the table keeps the model it had before.
		try (PreparedStatement ps = conexao.prepareStatement(sql)) {
			// Empty text lists every customer. Every keystroke runs this query again.
			ps.setString(1, "%" + txtPesquisar.getText().trim() + "%");
			try (ResultSet rs = ps.executeQuery()) {
				// DbUtils builds the model from the result's column labels, so the aliases in the
				// SELECT become the table headers; a new model also drops the current selection.
				tblClientes.setModel(DbUtils.resultSetToTableModel(rs));
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Erro ao pesquisar: " + e.getMessage());
		}
	}

	private void setarCampos() {
		int linha = tblClientes.getSelectedRow();
		if (linha < 0) {
			return;
		}
		// Column indexes follow the aliases in pesquisar: 0 Id, 1 Nome, 2 Endereço, 3 Telefone,
		// 4 WhatsApp, 5 E-mail, 6 Observação.
		txtId.setText(tblClientes.getValueAt(linha, 0).toString());
		txtNome.setText(celula(linha, 1));
		txtEndereco.setText(celula(linha, 2));
		txtTelefone.setText(celula(linha, 3));
		txtWhatsapp.setText(celula(linha, 4));
		txtEmail.setText(celula(linha, 5));
		txtObservacao.setText(celula(linha, 6));
		// Edit mode: a loaded row can be changed or removed but not added again as a new customer.
		btnAdicionar.setEnabled(false);
		btnAlterar.setEnabled(true);
		btnRemover.setEnabled(true);
	}

	/** The optional columns may be NULL; they show as an empty field, not as the text "null". */
	private String celula(int linha, int coluna) {
		Object valor = tblClientes.getValueAt(linha, coluna);
		return valor == null ? "" : valor.toString();
	}

	private boolean validarCampos() {
		// Trimmed before the check, so a name or phone of only spaces is refused.
		if (txtNome.getText().trim().isEmpty() || txtTelefone.getText().trim().isEmpty()) {
			JOptionPane.showMessageDialog(null, "Preencha Nome e Telefone");
			return false;
		}
		return true;
	}

	/** Binds the six data fields, in the column order shared by the INSERT and the UPDATE. */
	private void preencher(PreparedStatement ps) throws Exception {
		// Each value is trimmed; an empty optional field is stored as an empty string, not as
		// NULL.
		ps.setString(1, txtNome.getText().trim());
		ps.setString(2, txtEndereco.getText().trim());
		ps.setString(3, txtTelefone.getText().trim());
		ps.setString(4, txtWhatsapp.getText().trim());
		ps.setString(5, txtEmail.getText().trim());
		ps.setString(6, txtObservacao.getText().trim());
	}

	private void adicionar() {
		if (!validarCampos()) {
			return;
		}
		// idcli is left out so the database assigns it.
		String sql = "INSERT INTO tbclientes(nomecli, endcli, fonecli, whatsappcli, emailcli, obscli) VALUES (?,?,?,?,?,?)";
		try (PreparedStatement ps = conexao.prepareStatement(sql)) {
			preencher(ps);
			ps.executeUpdate();
			JOptionPane.showMessageDialog(null, "Cliente adicionado com sucesso");
			limparCampos();
			pesquisar();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Erro ao adicionar: " + e.getMessage());
		}
	}

	private void alterar() {
		// After limparCampos the id field is empty, so this guard stops an update that has no row
		// to target.
		if (txtId.getText().isEmpty()) {
			JOptionPane.showMessageDialog(null, "Pesquise e selecione um cliente na tabela antes de alterar");
			return;
		}
		if (!validarCampos()) {
			return;
		}
		String sql = "UPDATE tbclientes SET nomecli=?, endcli=?, fonecli=?, whatsappcli=?, emailcli=?, obscli=? WHERE idcli=?";
		try (PreparedStatement ps = conexao.prepareStatement(sql)) {
			preencher(ps);
			// The id takes parameter 7, after the six bound by preencher, matching the WHERE
			// clause that closes the statement.
			ps.setString(7, txtId.getText());
			ps.executeUpdate();
			JOptionPane.showMessageDialog(null, "Cliente alterado com sucesso");
			limparCampos();
			pesquisar();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Erro ao alterar: " + e.getMessage());
		}
	}

	private void remover() {
		if (txtId.getText().isEmpty()) {
			JOptionPane.showMessageDialog(null, "Pesquise e selecione um cliente na tabela antes de remover");
			return;
		}
		// Closing the dialog returns CLOSED_OPTION, which is treated as a no.
		int confirm = JOptionPane.showConfirmDialog(null, "Tem certeza que deseja remover este cliente?", "Atenção",
				JOptionPane.YES_NO_OPTION);
		if (confirm != JOptionPane.YES_OPTION) {
			return;
		}
		String sql = "DELETE FROM tbclientes WHERE idcli=?";
		try (PreparedStatement ps = conexao.prepareStatement(sql)) {
			ps.setString(1, txtId.getText());
			ps.executeUpdate();
			JOptionPane.showMessageDialog(null, "Cliente removido com sucesso");
			limparCampos();
			pesquisar();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Erro ao remover: " + e.getMessage());
		}
	}

	private void limparCampos() {
		// Passing null empties each field, so getText then returns an empty string, which the id
		// checks in alterar and remover rely on.
		txtId.setText(null);
		txtNome.setText(null);
		txtEndereco.setText(null);
		txtTelefone.setText(null);
		txtWhatsapp.setText(null);
		txtEmail.setText(null);
		txtObservacao.setText(null);
		btnAdicionar.setEnabled(true);
		btnAlterar.setEnabled(false);
		btnRemover.setEnabled(false);
	}
}
