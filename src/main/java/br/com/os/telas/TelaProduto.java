/*
 * Swing internal frame for maintaining products in tbprodutos and printing barcode labels for
 * them. The search box filters by name or barcode on each keystroke and on Enter, replacing the
 * table model. A click copies the selected row into the form and switches to edit mode. Add,
 * change and remove validate or confirm, run one prepared statement, then clear the form and
 * search again. Label printing reads the selected table rows rather than the form, turns each one
 * that has a barcode into repeated field maps and fills a JasperReports report from them for
 * on-screen viewing.
 */
package br.com.os.telas;

import br.com.os.dal.CaminhosProjeto;
import br.com.os.dal.ModuloConexao;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.view.JasperViewer;

public class TelaProduto extends JInternalFrame {

	/**
	 * Taken once per frame and shared by every query and write in this class.
	 */
	private Connection conexao = ModuloConexao.conectorLocal();

	/**
	 * Disabled field filled only from a clicked row; empty text means no product is selected and
	 * blocks alterar and remover.
	 */
	private JTextField txtId;
	private JTextField txtCodigoBarras;
	private JTextField txtNome;
	private JTextField txtPrecoCusto;
	private JTextField txtPreco;
	private JTextField txtEstoque;
	private JTextField txtPesquisar;
	private JTable tblProdutos;
	private JButton btnAdicionar;
	private JButton btnAlterar;
	private JButton btnRemover;

	public TelaProduto() {
		super("Produtos", true, true, true, true);
		montarTela();
		setSize(600, 480);
		// Needs the widgets built by montarTela; an empty search yields "%%" on both columns, so
		// every product with a non-null name or barcode is listed.
		pesquisar();
	}

	private void montarTela() {
		JPanel painelPesquisa = new JPanel(new BorderLayout(5, 5));
		painelPesquisa.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		txtPesquisar = new JTextField();
		// Enter pesquisa na hora; digitar também pesquisa em tempo real
		txtPesquisar.addActionListener(e -> pesquisar());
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
		JLabel lblDicaEtiqueta = new JLabel("Dica: Ctrl+clique (ou Shift+clique) na tabela abaixo para selecionar vários produtos e imprimir etiquetas de todos de uma vez.");
		lblDicaEtiqueta.setFont(lblDicaEtiqueta.getFont().deriveFont(Font.ITALIC, 11f));
		painelPesquisa.add(new JLabel("Pesquisar (nome ou código de barras):"), BorderLayout.NORTH);
		painelPesquisa.add(txtPesquisar, BorderLayout.CENTER);
		painelPesquisa.add(lblDicaEtiqueta, BorderLayout.SOUTH);

		tblProdutos = new JTable();
		tblProdutos.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				setarCampos();
			}
		});
		JScrollPane barraRolagem = new JScrollPane(tblProdutos);
		barraRolagem.setPreferredSize(new Dimension(560, 150));

		JPanel painelCampos = new JPanel(new GridLayout(6, 2, 5, 8));
		painelCampos.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		txtId = new JTextField();
		txtId.setEnabled(false);
		txtCodigoBarras = new JTextField();
		txtNome = new JTextField();
		txtPrecoCusto = new JTextField();
		txtPreco = new JTextField();
		txtEstoque = new JTextField();

		painelCampos.add(new JLabel("Id:"));
		painelCampos.add(txtId);
		painelCampos.add(new JLabel("Código de Barras:"));
		painelCampos.add(txtCodigoBarras);
		painelCampos.add(new JLabel("*Nome:"));
		painelCampos.add(txtNome);
		painelCampos.add(new JLabel("Preço de Custo:"));
		painelCampos.add(txtPrecoCusto);
		painelCampos.add(new JLabel("*Preço (venda):"));
		painelCampos.add(txtPreco);
		painelCampos.add(new JLabel("Estoque:"));
		painelCampos.add(txtEstoque);

		// Painel inferior: o GridLayout acima fica NORTH, e a linha com os botões sempre
		// aparece logo abaixo dos campos, sem depender da altura da janela.
		JPanel painelBotoes = new JPanel();
		btnAdicionar = new JButton("Adicionar");
		btnAdicionar.addActionListener(e -> adicionar());
		btnAlterar = new JButton("Alterar");
		btnAlterar.addActionListener(e -> alterar());
		btnAlterar.setEnabled(false);
		btnRemover = new JButton("Remover");
		btnRemover.addActionListener(e -> remover());
		btnRemover.setEnabled(false);
		JButton btnLimpar = new JButton("Limpar");
		btnLimpar.addActionListener(e -> limparCampos());
		JButton btnImprimirEtiquetas = new JButton("Imprimir Etiquetas");
		btnImprimirEtiquetas.addActionListener(e -> imprimirEtiquetas());
		painelBotoes.add(btnAdicionar);
		painelBotoes.add(btnAlterar);
		painelBotoes.add(btnRemover);
		painelBotoes.add(btnLimpar);
		painelBotoes.add(btnImprimirEtiquetas);

		JPanel painelSul = new JPanel(new BorderLayout());
		painelSul.add(painelCampos, BorderLayout.NORTH);
		painelSul.add(painelBotoes, BorderLayout.SOUTH);

		setLayout(new BorderLayout());
		add(painelPesquisa, BorderLayout.NORTH);
		add(barraRolagem, BorderLayout.CENTER);
		add(painelSul, BorderLayout.SOUTH);
	}

	/**
	 * Pesquisa produtos por nome OU código de barras.
	 * Com Enter/documento realiza em tempo real conforme o operador digita.
	 */
	private void pesquisar() {
		// setarCampos and montarEtiquetas read cells by position (0 id, 1 barcode, 2 name, 3
		// price, 4 stock, 5 cost), so this column order must stay in step with them.
		String sql = "SELECT idproduto AS Id, codigobarras AS \"Cód. Barras\", nome AS Nome, preco AS Preço, estoque AS Estoque, precocusto AS \"Preço Custo\" FROM tbprodutos WHERE nome LIKE ? OR codigobarras LIKE ? ORDER BY nome";
		try (PreparedStatement ps = conexao.prepareStatement(sql)) {
			// The text is used untrimmed, so a search for "cola " only matches values that contain
			// the trailing space.
			ps.setString(1, "%" + txtPesquisar.getText() + "%");
			ps.setString(2, "%" + txtPesquisar.getText() + "%");
			try (ResultSet rs = ps.executeQuery()) {
				tblProdutos.setModel(DbUtils.resultSetToTableModel(rs));
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Erro ao pesquisar: " + e.getMessage());
		}
	}

	private void setarCampos() {
		int linha = tblProdutos.getSelectedRow();
		if (linha < 0) {
			return;
		}
		txtId.setText(tblProdutos.getValueAt(linha, 0).toString());
		// A product without a barcode has a null cell; Objects.toString turns it into an empty
		// field instead of the text "null" that String.valueOf would give.
		txtCodigoBarras.setText(java.util.Objects.toString(tblProdutos.getValueAt(linha, 1), ""));
		txtNome.setText(String.valueOf(tblProdutos.getValueAt(linha, 2)));
		txtPreco.setText(String.valueOf(tblProdutos.getValueAt(linha, 3)));
		txtEstoque.setText(String.valueOf(tblProdutos.getValueAt(linha, 4)));
		// Cost comes from column 5, the last one in the query, even though its field sits above
		// the sale price in the form.
		txtPrecoCusto.setText(String.valueOf(tblProdutos.getValueAt(linha, 5)));
		btnAdicionar.setEnabled(false);
		btnAlterar.setEnabled(true);
		btnRemover.setEnabled(true);
	}

	private boolean validarCampos() {
		// Only name and sale price are required; barcode, cost and stock may stay blank.
		if (txtNome.getText().trim().isEmpty() || txtPreco.getText().trim().isEmpty()) {
			JOptionPane.showMessageDialog(null, "Preencha ao menos Nome e Preço");
			return false;
		}
		try {
			// The comma is swapped for a dot so a decimal comma is accepted: "12,50" parses as
			// 12.5, while "1.234,56" becomes "1.234.56" and is rejected.
			Double.parseDouble(txtPreco.getText().replace(",", "."));
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(null, "Preço inválido");
			return false;
		}
		// Cost is only checked when filled; adicionar and alterar write a blank cost as "0".
		if (!txtPrecoCusto.getText().trim().isEmpty()) {
			try {
				Double.parseDouble(txtPrecoCusto.getText().replace(",", "."));
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(null, "Preço de custo inválido");
				return false;
			}
		}
		return true;
	}

	private void adicionar() {
		if (!validarCampos()) {
			return;
		}
		String sql = "INSERT INTO tbprodutos(codigobarras, nome, preco, estoque, precocusto) VALUES (?,?,?,?,?)";
		try (PreparedStatement ps = conexao.prepareStatement(sql)) {
			// A blank barcode is stored as NULL rather than an empty string, and montarEtiquetas
			// later skips such products.
			ps.setString(1, txtCodigoBarras.getText().trim().isEmpty() ? null : txtCodigoBarras.getText().trim());
			ps.setString(2, txtNome.getText().trim());
			// Price and cost are bound as the normalized text, not as numbers; validarCampos has
			// already checked that they parse.
			ps.setString(3, txtPreco.getText().replace(",", "."));
			// Stock is not checked by validarCampos: blank becomes 0, and text such as "3,5"
			// throws NumberFormatException here, which lands in the catch below and shows the
			// generic add error.
			ps.setInt(4, txtEstoque.getText().trim().isEmpty() ? 0 : Integer.parseInt(txtEstoque.getText().trim()));
			ps.setString(5, txtPrecoCusto.getText().trim().isEmpty() ? "0" : txtPrecoCusto.getText().replace(",", "."));
			ps.executeUpdate();
			JOptionPane.showMessageDialog(null, "Produto adicionado com sucesso");
			limparCampos();
			pesquisar();
		} catch (Exception e) {
			// Only a failure whose message contains this exact text gets the duplicate-barcode
			// message; any other error, including one with a null message, falls through to the
			// generic one.
			if (e.getMessage() != null && e.getMessage().contains("UNIQUE constraint failed: tbprodutos.codigobarras")) {
				JOptionPane.showMessageDialog(null, "Já existe um produto cadastrado com esse código de barras");
				return;
			}
			JOptionPane.showMessageDialog(null, "Erro ao adicionar: " + e.getMessage());
		}
	}

	private void alterar() {
		if (txtId.getText().isEmpty()) {
			JOptionPane.showMessageDialog(null, "Pesquise e selecione um produto na tabela antes de alterar");
			return;
		}
		if (!validarCampos()) {
			return;
		}
		String sql = "UPDATE tbprodutos SET codigobarras=?, nome=?, preco=?, estoque=?, precocusto=? WHERE idproduto=?";
		try (PreparedStatement ps = conexao.prepareStatement(sql)) {
			// Binds the same way as adicionar, so clearing the barcode field sets the column back
			// to NULL.
			ps.setString(1, txtCodigoBarras.getText().trim().isEmpty() ? null : txtCodigoBarras.getText().trim());
			ps.setString(2, txtNome.getText().trim());
			ps.setString(3, txtPreco.getText().replace(",", "."));
			ps.setInt(4, txtEstoque.getText().trim().isEmpty() ? 0 : Integer.parseInt(txtEstoque.getText().trim()));
			ps.setString(5, txtPrecoCusto.getText().trim().isEmpty() ? "0" : txtPrecoCusto.getText().replace(",", "."));
			// The id from the clicked row is the only key of the UPDATE; all five other columns
			// are overwritten with the form values.
			ps.setString(6, txtId.getText());
			ps.executeUpdate();
			JOptionPane.showMessageDialog(null, "Produto alterado com sucesso");
			limparCampos();
			pesquisar();
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().contains("UNIQUE constraint failed: tbprodutos.codigobarras")) {
				JOptionPane.showMessageDialog(null, "Já existe outro produto cadastrado com esse código de barras");
				return;
			}
			JOptionPane.showMessageDialog(null, "Erro ao alterar: " + e.getMessage());
		}
	}

	private void remover() {
		if (txtId.getText().isEmpty()) {
			JOptionPane.showMessageDialog(null, "Pesquise e selecione um produto na tabela antes de remover");
			return;
		}
		// Any answer other than Yes, including closing the dialog, cancels the removal.
		int confirm = JOptionPane.showConfirmDialog(null, "Tem certeza que deseja remover este produto?", "Atenção",
				JOptionPane.YES_NO_OPTION);
		if (confirm != JOptionPane.YES_OPTION) {
			return;
		}
		String sql = "DELETE FROM tbprodutos WHERE idproduto=?";
		try (PreparedStatement ps = conexao.prepareStatement(sql)) {
			ps.setString(1, txtId.getText());
			ps.executeUpdate();
			JOptionPane.showMessageDialog(null, "Produto removido com sucesso");
			limparCampos();
			pesquisar();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Erro ao remover: " + e.getMessage());
		}
	}

	/**
	 * Imprime etiquetas de código de barras para os produtos selecionados
	 * na tabela. Basta selecionar um ou mais produtos com Ctrl+clique (ou Shift para
	 * intervalo) na mesma tabela da pesquisa; depois o operador informa quantas etiquetas
	 * imprimir de CADA produto selecionado.
	 */
	private void imprimirEtiquetas() {
		// Uses every selected row, separately from the single row that setarCampos copied into the
		// form.
		int[] linhas = tblProdutos.getSelectedRows();
		if (linhas.length == 0) {
			JOptionPane.showMessageDialog(null, "Selecione um ou mais produtos na tabela (Ctrl+clique para selecionar vários) antes de imprimir etiquetas");
			return;
		}
		// A null return means the dialog was cancelled; the offered default is 1.
		String input = JOptionPane.showInputDialog(null, "Quantas etiquetas de CADA produto selecionado?", "1");
		if (input == null) {
			return;
		}
		int quantidadePorProduto;
		try {
			quantidadePorProduto = Integer.parseInt(input.trim());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(null, "Quantidade inválida");
			return;
		}
		// Zero or negative counts stop here, which also keeps the division below from dividing by
		// zero.
		if (quantidadePorProduto <= 0) {
			JOptionPane.showMessageDialog(null, "A quantidade deve ser maior que zero");
			return;
		}
		List<Map<String, ?>> etiquetas = montarEtiquetas(linhas, quantidadePorProduto);
		// Each kept product adds exactly quantidadePorProduto maps, so the division gives the
		// number kept. Example: 3 rows selected, 2 labels each, one without a barcode: 4 maps, 4 /
		// 2 = 2 kept, 1 ignored.
		int ignorados = linhas.length - (etiquetas.size() / quantidadePorProduto);
		// Tested before the ignored notice, so a selection with no barcodes at all gets a single
		// message instead of two.
		if (etiquetas.isEmpty()) {
			JOptionPane.showMessageDialog(null, "Nenhum dos produtos selecionados tem código de barras cadastrado");
			return;
		}
		if (ignorados > 0) {
			JOptionPane.showMessageDialog(null, ignorados + " produto(s) selecionado(s) sem código de barras foram ignorados");
		}
		try {
			JRMapCollectionDataSource dados = new JRMapCollectionDataSource(etiquetas);
			// The report gets an empty parameter map; all printed values come from the map fields
			// nome, codigobarras and preco.
			JasperPrint preenchido = JasperFillManager.fillReport(CaminhosProjeto.relatorio("Etiquetas.jasper"), new HashMap<String, Object>(), dados);
			// The false flag keeps closing the viewer window from exiting the application.
			JasperViewer.viewReport(preenchido, false);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Erro ao gerar etiquetas: " + e.getMessage());
		}
	}

	/** Monta uma lista de etiquetas (nome, código de barras, preço), repetindo cada produto selecionado. */
	private List<Map<String, ?>> montarEtiquetas(int[] linhas, int quantidadePorProduto) {
		List<Map<String, ?>> etiquetas = new ArrayList<>();
		for (int linha : linhas) {
			// String.valueOf turns a null cell into the text "null", which is why that literal is
			// tested below along with the empty string.
			String codigoBarras = String.valueOf(tblProdutos.getValueAt(linha, 1)).trim();
			if (codigoBarras.isEmpty() || "null".equals(codigoBarras)) {
				continue;
			}
			Map<String, Object> etiqueta = new HashMap<>();
			// These three keys must match the field names the Etiquetas report reads.
			etiqueta.put("nome", String.valueOf(tblProdutos.getValueAt(linha, 2)));
			etiqueta.put("codigobarras", codigoBarras);
			// The price cell text becomes a BigDecimal after a comma is swapped for a dot, so
			// "12,50" gives 12.50.
			etiqueta.put("preco", new BigDecimal(String.valueOf(tblProdutos.getValueAt(linha, 3)).replace(",", ".")));
			// The same map instance is added once per requested copy, so the list holds repeated
			// references rather than separate maps.
			for (int i = 0; i < quantidadePorProduto; i++) {
				etiquetas.add(etiqueta);
			}
		}
		return etiquetas;
	}

	private void limparCampos() {
		// Empty id text is the state that alterar and remover read as no product selected.
		txtId.setText(null);
		txtCodigoBarras.setText(null);
		txtNome.setText(null);
		txtPreco.setText(null);
		txtEstoque.setText(null);
		txtPrecoCusto.setText(null);
		btnAdicionar.setEnabled(true);
		btnAlterar.setEnabled(false);
		btnRemover.setEnabled(false);
	}
}
