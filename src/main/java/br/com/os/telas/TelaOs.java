/*
 * Creates, loads, changes, removes and prints service orders kept in tbos, each tied to one
 * customer of tbclientes. The customer is chosen through a search dialog and held in the cliente
 * field, which validarCampos requires and preencherParametros binds as the first parameter.
 * adicionar inserts the order and then reloads it through carregar; pesquisar also uses carregar,
 * which fills the form and puts the buttons into edit mode, while limparCampos returns them to
 * new-order mode. imprimir fills one of three compiled Jasper reports with the stored order
 * number, company settings and form options, using the same connection.
 */
package br.com.os.telas;

import br.com.os.dal.CaminhosProjeto;
import br.com.os.dal.ConfigFormulario;
import br.com.os.dal.DadosEmpresa;
import br.com.os.dal.LogoEmpresa;
import br.com.os.dal.ModuloConexao;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JasperViewer;

public class TelaOs extends JInternalFrame {

	/**
	 * One connection per frame, used by all queries and also handed to the report engine in
	 * imprimir.
	 */
	private Connection conexao = ModuloConexao.conectorLocal();

	/** Cliente escolhido na busca; o texto da lista mostra nome e telefone. */
	private static final class ClienteOs {
		final int id;
		final String nome;
		final String telefone;

		ClienteOs(int id, String nome, String telefone) {
			this.id = id;
			this.nome = nome;
			this.telefone = telefone;
		}

		@Override
		public String toString() {
			return nome + (telefone == null || telefone.trim().isEmpty() ? "" : " — " + telefone);
		}
	}

	/**
	 * null means no customer is chosen; validarCampos then blocks every insert and update.
	 */
	private ClienteOs cliente;

	private JTextField txtOs;
	private JTextField txtData;
	private JLabel lblCliente;
	private JTextField txtEquipamento;
	private JTextField txtDefeito;
	private JTextField txtServico;
	private JTextField txtTecnico;
	private JTextField txtValor;
	private JComboBox<String> cboSituacao;
	private JButton btnAdicionar;
	private JButton btnAlterar;
	private JButton btnRemover;
	private JButton btnImprimir;

	public TelaOs() {
		super("Ordem de Serviço", true, true, true, true);
		montarTela();
		setSize(600, 480);
	}

	private void montarTela() {
		JPanel painelCliente = new JPanel(new BorderLayout(8, 0));
		painelCliente.setBorder(BorderFactory.createTitledBorder("*Cliente"));
		lblCliente = new JLabel("Nenhum cliente selecionado");
		// The names set with setName let components be found by name; they do not change layout or
		// behaviour.
		lblCliente.setName("lblCliente");
		JButton btnBuscarCliente = new JButton("Buscar cliente");
		btnBuscarCliente.addActionListener(e -> buscarCliente());
		painelCliente.add(lblCliente, BorderLayout.CENTER);
		painelCliente.add(btnBuscarCliente, BorderLayout.EAST);

		// Eight rows, one per label and field pair added below; another pair needs this count
		// raised to keep two columns.
		JPanel painelCampos = new JPanel(new GridLayout(8, 2, 5, 8));
		painelCampos.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		txtOs = new JTextField();
		txtOs.setName("txtOs");
		// Number and date are read-only and filled only by carregar; alterar, remover and imprimir
		// parse the number from this field.
		txtOs.setEnabled(false);
		txtData = new JTextField();
		txtData.setEnabled(false);
		txtEquipamento = new JTextField();
		txtEquipamento.setName("txtEquipamento");
		txtDefeito = new JTextField();
		txtDefeito.setName("txtDefeito");
		txtServico = new JTextField();
		txtServico.setName("txtServico");
		txtTecnico = new JTextField();
		txtTecnico.setName("txtTecnico");
		txtValor = new JTextField();
		txtValor.setName("txtValor");
		cboSituacao = new JComboBox<>(new String[]{"Orçamento", "Aguardando aprovação", "Em manutenção",
				"Aguardando peças", "Pronta para retirada", "Entregue", "Cancelada"});
		cboSituacao.setName("cboSituacao");

		painelCampos.add(new JLabel("Nº OS:"));
		painelCampos.add(txtOs);
		painelCampos.add(new JLabel("Data:"));
		painelCampos.add(txtData);
		painelCampos.add(new JLabel("*Equipamento:"));
		painelCampos.add(txtEquipamento);
		painelCampos.add(new JLabel("*Defeito:"));
		painelCampos.add(txtDefeito);
		painelCampos.add(new JLabel("Serviço:"));
		painelCampos.add(txtServico);
		painelCampos.add(new JLabel("Técnico:"));
		painelCampos.add(txtTecnico);
		painelCampos.add(new JLabel("Valor:"));
		painelCampos.add(txtValor);
		painelCampos.add(new JLabel("Situação:"));
		painelCampos.add(cboSituacao);

		JPanel painelBotoes = new JPanel();
		btnAdicionar = new JButton("Adicionar");
		btnAdicionar.addActionListener(e -> adicionar());
		JButton btnPesquisar = new JButton("Pesquisar");
		btnPesquisar.addActionListener(e -> pesquisar());
		btnAlterar = new JButton("Alterar");
		btnAlterar.addActionListener(e -> alterar());
		btnRemover = new JButton("Remover");
		btnRemover.addActionListener(e -> remover());
		btnImprimir = new JButton("Imprimir");
		btnImprimir.addActionListener(e -> imprimir());
		JButton btnLimpar = new JButton("Limpar");
		btnLimpar.addActionListener(e -> limparCampos());
		painelBotoes.add(btnAdicionar);
		painelBotoes.add(btnPesquisar);
		painelBotoes.add(btnAlterar);
		painelBotoes.add(btnRemover);
		painelBotoes.add(btnImprimir);
		painelBotoes.add(btnLimpar);

		// O formulário fica no topo, com os botões logo abaixo dos campos, qualquer que seja a
		// altura da janela (a tela abre maximizada).
		JPanel painelFormulario = new JPanel(new BorderLayout());
		painelFormulario.add(painelCliente, BorderLayout.NORTH);
		painelFormulario.add(painelCampos, BorderLayout.CENTER);
		painelFormulario.add(painelBotoes, BorderLayout.SOUTH);
		setLayout(new BorderLayout());
		add(painelFormulario, BorderLayout.NORTH);
		// Called last because it uses the fields and buttons built above; it sets the starting
		// state with Adicionar on and Alterar, Remover and Imprimir off.
		limparCampos();
	}

	/** Busca o cliente por nome ou telefone e deixa o operador escolher na lista. */
	private void buscarCliente() {
		// A cancelled or blank entry returns without touching the current customer.
		String entrada = JOptionPane.showInputDialog(this, "Digite o nome ou telefone do cliente:",
				"Buscar cliente", JOptionPane.QUESTION_MESSAGE);
		if (entrada == null || entrada.trim().isEmpty()) {
			return;
		}
		List<ClienteOs> clientes = new ArrayList<>();
		// The same term is matched against name and phone, and LIMIT 30 keeps the choice list
		// short; the first 30 by name are offered.
		String sql = "SELECT idcli, nomecli, fonecli FROM tbclientes WHERE nomecli LIKE ? OR fonecli LIKE ?"
				+ " ORDER BY nomecli LIMIT 30";
		String termo = "%" + entrada.trim() + "%";
		try (PreparedStatement ps = conexao.prepareStatement(sql)) {
			ps.setString(1, termo);
			ps.setString(2, termo);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					clientes.add(new ClienteOs(rs.getInt("idcli"), rs.getString("nomecli"), rs.getString("fonecli")));
				}
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Erro ao buscar cliente: " + e.getMessage());
			return;
		}
		if (clientes.isEmpty()) {
			JOptionPane.showMessageDialog(null, "Nenhum cliente encontrado.");
			return;
		}
		// With a list of values the dialog returns the chosen ClienteOs, or null on cancel; the
		// first match is preselected.
		ClienteOs escolhido = (ClienteOs) JOptionPane.showInputDialog(this, "Selecione o cliente da OS:",
				"Cliente da OS", JOptionPane.QUESTION_MESSAGE, null, clientes.toArray(), clientes.get(0));
		if (escolhido != null) {
			mostrarCliente(escolhido);
		}
	}

	private void mostrarCliente(ClienteOs c) {
		cliente = c;
		// null resets the label to its empty text, which limparCampos relies on.
		lblCliente.setText(c == null ? "Nenhum cliente selecionado" : c.toString());
	}

	private boolean validarCampos() {
		if (cliente == null) {
			JOptionPane.showMessageDialog(null, "Selecione o cliente da OS");
			return false;
		}
		if (txtEquipamento.getText().trim().isEmpty()) {
			JOptionPane.showMessageDialog(null, "Preencha o equipamento");
			return false;
		}
		if (txtDefeito.getText().trim().isEmpty()) {
			JOptionPane.showMessageDialog(null, "Preencha o defeito");
			return false;
		}
		// Value is optional; a comma is read as the decimal point. "150,5" passes, but "1.234,56"
		// becomes "1.234.56", which BigDecimal rejects, so it is refused.
		if (!txtValor.getText().trim().isEmpty()) {
			try {
				new BigDecimal(txtValor.getText().trim().replace(",", "."));
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(null, "Valor inválido");
				return false;
			}
		}
		return true;
	}

	/** Liga os campos do formulário aos parâmetros 1 a 7 (cliente, equipamento, ..., situação). */
	private void preencherParametros(PreparedStatement ps) throws Exception {
		// Needs cliente to be non-null, so validarCampos must run first.
		ps.setInt(1, cliente.id);
		ps.setString(2, txtEquipamento.getText().trim());
		ps.setString(3, txtDefeito.getText().trim());
		ps.setString(4, txtServico.getText().trim());
		ps.setString(5, txtTecnico.getText().trim());
		// Valor em branco fica NULL; "150,5" é gravado como "150.5".
		ps.setString(6, txtValor.getText().trim().isEmpty() ? null : txtValor.getText().trim().replace(",", "."));
		ps.setString(7, (String) cboSituacao.getSelectedItem());
	}

	private void adicionar() {
		if (!validarCampos()) {
			return;
		}
		// A data fica a cargo do banco (valor padrão da coluna).
		String sql = "INSERT INTO tbos(idcli, equipamento, defeito, servico, tecnico, valor, situacao)"
				+ " VALUES (?,?,?,?,?,?,?)";
		// RETURN_GENERATED_KEYS makes the new idos readable after the insert.
		try (PreparedStatement ps = conexao.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {
			preencherParametros(ps);
			ps.executeUpdate();
			int idOs;
			try (ResultSet chaves = ps.getGeneratedKeys()) {
				// The insert adds one row, so the first key is the new order number.
				chaves.next();
				idOs = chaves.getInt(1);
			}
			// Reloading fills the number and the date set by the database and switches the buttons
			// to edit mode.
			carregar(idOs);
			JOptionPane.showMessageDialog(null, "OS nº " + idOs + " emitida com sucesso");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Erro ao adicionar: " + e.getMessage());
		}
	}

	private void pesquisar() {
		String entrada = JOptionPane.showInputDialog(this, "Número da OS:", "Pesquisar OS",
				JOptionPane.QUESTION_MESSAGE);
		if (entrada == null || entrada.trim().isEmpty()) {
			return;
		}
		int idOs;
		try {
			// Text such as "12a" fails here and gets its own message instead of a search.
			idOs = Integer.parseInt(entrada.trim());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(null, "Número de OS inválido");
			return;
		}
		if (!carregar(idOs)) {
			JOptionPane.showMessageDialog(null, "OS nº " + idOs + " não encontrada");
		}
	}

	/** Preenche o formulário com a OS informada; false se ela não existe ou a consulta falha. */
	private boolean carregar(int idOs) {
		// strftime is SQLite syntax and shows the date as day/month/year hour:minute. The LEFT
		// JOIN still returns the order when no customer row matches its idcli.
		String sql = "SELECT o.idos, strftime('%d/%m/%Y %H:%M', o.data) AS data, o.idcli, c.nomecli, c.fonecli,"
				+ " o.equipamento, o.defeito, o.servico, o.tecnico, o.valor, o.situacao"
				+ " FROM tbos o LEFT JOIN tbclientes c ON c.idcli = o.idcli WHERE o.idos = ?";
		try (PreparedStatement ps = conexao.prepareStatement(sql)) {
			ps.setInt(1, idOs);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return false;
				}
				txtOs.setText(rs.getString("idos"));
				txtData.setText(rs.getString("data"));
				mostrarCliente(new ClienteOs(rs.getInt("idcli"), rs.getString("nomecli"), rs.getString("fonecli")));
				txtEquipamento.setText(rs.getString("equipamento"));
				txtDefeito.setText(rs.getString("defeito"));
				txtServico.setText(rs.getString("servico"));
				txtTecnico.setText(rs.getString("tecnico"));
				BigDecimal valor = rs.getBigDecimal("valor");
				// Shown with two decimals, rounding half up: 150.5 becomes "150.50" and 10.005
				// becomes "10.01"; toPlainString avoids exponent notation.
				txtValor.setText(valor == null ? "" : valor.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
				// A non-editable combo ignores a value not in its list, so an unknown stored
				// status leaves the current selection as it is.
				cboSituacao.setSelectedItem(rs.getString("situacao"));
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Erro ao pesquisar: " + e.getMessage());
			return false;
		}
		// Reached only after a row was loaded; until limparCampos runs, the form edits this order.
		btnAdicionar.setEnabled(false);
		btnAlterar.setEnabled(true);
		btnRemover.setEnabled(true);
		btnImprimir.setEnabled(true);
		return true;
	}

	private void alterar() {
		if (!validarCampos()) {
			return;
		}
		String sql = "UPDATE tbos SET idcli=?, equipamento=?, defeito=?, servico=?, tecnico=?, valor=?, situacao=?"
				+ " WHERE idos=?";
		try (PreparedStatement ps = conexao.prepareStatement(sql)) {
			preencherParametros(ps);
			// Alterar is enabled only after carregar, so the field normally holds a number; a
			// parse failure goes to the catch and its dialog.
			ps.setInt(8, Integer.parseInt(txtOs.getText()));
			ps.executeUpdate();
			JOptionPane.showMessageDialog(null, "OS alterada com sucesso");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Erro ao alterar: " + e.getMessage());
		}
	}

	private void remover() {
		int confirma = JOptionPane.showConfirmDialog(null, "Tem certeza que deseja remover esta OS?", "Atenção",
				JOptionPane.YES_NO_OPTION);
		if (confirma != JOptionPane.YES_OPTION) {
			return;
		}
		try (PreparedStatement ps = conexao.prepareStatement("DELETE FROM tbos WHERE idos=?")) {
			ps.setInt(1, Integer.parseInt(txtOs.getText()));
			ps.executeUpdate();
			JOptionPane.showMessageDialog(null, "OS removida com sucesso");
			// After the delete the form goes back to new-order mode, since the shown order no
			// longer exists.
			limparCampos();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Erro ao remover: " + e.getMessage());
		}
	}

	/**
	 * Imprime a OS gravada no modelo escolhido em Opções › Personalizar Formulário da OS
	 * (OsModelo1/2/3.jasper), com os dados da empresa no cabeçalho e as observações no rodapé.
	 */
	private void imprimir() {
		Properties config = ConfigFormulario.carregar();
		int modelo = 1;
		try {
			// A missing key falls back to "1". With the clamp below, a saved 5 prints OsModelo3
			// and a saved 0 prints OsModelo1.
			modelo = Integer.parseInt(config.getProperty("modelo", "1").trim());
		} catch (NumberFormatException ignorado) {
			// Valor salvo inválido: fica o modelo 1
		}
		// Mesma faixa que a tela de personalização aceita: 1 a 3.
		modelo = Math.max(1, Math.min(3, modelo));
		try {
			HashMap<String, Object> parametros = new HashMap<>();
			// The report reads the order from the database by this number, so it prints what is
			// stored, not unsaved edits in the form.
			parametros.put("idos", Integer.parseInt(txtOs.getText()));
			Properties dadosEmpresa = DadosEmpresa.carregar();
			parametros.put("empresaNome", dadosEmpresa.getProperty("nome", ""));
			parametros.put("empresaEndereco", dadosEmpresa.getProperty("endereco", ""));
			parametros.put("empresaTelefone", dadosEmpresa.getProperty("telefone", ""));
			parametros.put("empresaDocumento", dadosEmpresa.getProperty("documento", ""));
			parametros.put("logoPath", LogoEmpresa.caminhoAtual());
			parametros.put("observacoes", config.getProperty("observacoes", ""));
			// The report runs its own query on this frame's connection; viewReport with false
			// keeps the program running when the viewer window closes.
			JasperPrint print = JasperFillManager.fillReport(
					CaminhosProjeto.relatorio("OsModelo" + modelo + ".jasper"), parametros, conexao);
			JasperViewer.viewReport(print, false);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Erro ao imprimir a OS: " + e.getMessage());
		}
	}

	private void limparCampos() {
		mostrarCliente(null);
		txtOs.setText(null);
		txtData.setText(null);
		txtEquipamento.setText(null);
		txtDefeito.setText(null);
		txtServico.setText(null);
		txtTecnico.setText(null);
		txtValor.setText(null);
		// Index 0 is "Orçamento", the status a new order starts with.
		cboSituacao.setSelectedIndex(0);
		btnAdicionar.setEnabled(true);
		btnAlterar.setEnabled(false);
		btnRemover.setEnabled(false);
		btnImprimir.setEnabled(false);
	}
}
