package br.com.os.telas;

import br.com.os.dal.ModuloConexao;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * Abre chamados de suporte e mostra os chamados do usuário e as mensagens do
 * suporte (painel de notificações), usando o token de suporte da sessão.
 */
public class TelaChamadoSuporte extends JInternalFrame {

	/**
	 * Read-only table. Rows change only through carregarListas.
	 */
	private final DefaultTableModel modeloChamados = new DefaultTableModel(
			new String[] { "Número", "Assunto", "Status", "Data" }, 0) {
		@Override
		public boolean isCellEditable(int linha, int coluna) {
			return false;
		}
	};
	private final DefaultTableModel modeloMensagens = new DefaultTableModel(
			new String[] { "Chamado", "Remetente", "Mensagem", "Data" }, 0) {
		@Override
		public boolean isCellEditable(int linha, int coluna) {
			return false;
		}
	};

	private JComboBox<String> cboCategoria;
	private JTextField txtAssunto;
	private JTextArea txtMensagem;

	/**
	 * Opening the frame fetches both lists. After that they reload only from "Atualizar listas" or
	 * after a ticket is opened.
	 */
	public TelaChamadoSuporte() {
		super("Chamados de suporte", true, true, true, true);
		montarTela();
		setSize(640, 520);
		carregarListas();
	}

	private void montarTela() {
		JPanel painelCampos = new JPanel(new BorderLayout(5, 5));
		painelCampos.setBorder(BorderFactory.createTitledBorder("Novo chamado"));
		JPanel painelLinhas = new JPanel(new GridLayout(2, 2, 5, 5));
		// The first entry is the default that abrirChamado restores after a successful ticket.
		cboCategoria = new JComboBox<>(new String[] { "Dúvida", "Problema técnico", "Financeiro", "Sugestão" });
		txtAssunto = new JTextField();
		painelLinhas.add(new JLabel("Categoria:"));
		painelLinhas.add(cboCategoria);
		painelLinhas.add(new JLabel("*Assunto:"));
		painelLinhas.add(txtAssunto);
		txtMensagem = new JTextArea(4, 40);
		txtMensagem.setLineWrap(true);
		txtMensagem.setWrapStyleWord(true);
		JPanel painelMensagem = new JPanel(new BorderLayout(5, 5));
		painelMensagem.add(new JLabel("*Mensagem:"), BorderLayout.NORTH);
		painelMensagem.add(new JScrollPane(txtMensagem), BorderLayout.CENTER);
		JPanel painelBotoes = new JPanel();
		JButton btnAbrir = new JButton("Abrir chamado");
		btnAbrir.addActionListener(e -> abrirChamado());
		JButton btnAtualizar = new JButton("Atualizar listas");
		btnAtualizar.addActionListener(e -> carregarListas());
		painelBotoes.add(btnAbrir);
		painelBotoes.add(btnAtualizar);
		painelCampos.add(painelLinhas, BorderLayout.NORTH);
		painelCampos.add(painelMensagem, BorderLayout.CENTER);
		painelCampos.add(painelBotoes, BorderLayout.SOUTH);

		JScrollPane barraChamados = new JScrollPane(new JTable(modeloChamados));
		barraChamados.setBorder(BorderFactory.createTitledBorder("Meus chamados"));
		JScrollPane barraMensagens = new JScrollPane(new JTable(modeloMensagens));
		barraMensagens.setBorder(BorderFactory.createTitledBorder("Notificações do suporte"));
		JPanel painelListas = new JPanel(new GridLayout(2, 1, 5, 5));
		painelListas.add(barraChamados);
		painelListas.add(barraMensagens);

		setLayout(new BorderLayout());
		add(painelCampos, BorderLayout.NORTH);
		add(painelListas, BorderLayout.CENTER);
	}

	/**
	 * Both lists come back empty on any failure, as ModuloConexao cannot tell an
	 * error from no data, so nothing is reported here.
	 */
	private void carregarListas() {
		// The token is read on every load rather than kept, so a token replaced in TelaPrincipal
		// is used on the next refresh.
		String token = TelaPrincipal.suporteTokenAtual;
		// Each list is cleared before filling, so a refresh replaces the rows instead of appending
		// to them.
		modeloChamados.setRowCount(0);
		for (ModuloConexao.Chamado c : ModuloConexao.listarChamados(token)) {
			modeloChamados.addRow(new Object[] { c.id, c.assunto, c.status, c.data });
		}
		modeloMensagens.setRowCount(0);
		for (ModuloConexao.Mensagem m : ModuloConexao.listarMensagens(token)) {
			modeloMensagens.addRow(new Object[] { m.ticketId, m.remetente, m.texto, m.data });
		}
	}

	private void abrirChamado() {
		// Checked after trim, so a field of only spaces counts as empty and nothing is sent.
		if (txtAssunto.getText().trim().isEmpty() || txtMensagem.getText().trim().isEmpty()) {
			JOptionPane.showMessageDialog(null, "Preencha Assunto e Mensagem");
			return;
		}
		// Trimmed text is sent, and the category goes as its shown label, not as an index.
		boolean ok = ModuloConexao.abrirChamado(TelaPrincipal.suporteTokenAtual,
				(String) cboCategoria.getSelectedItem(), txtAssunto.getText().trim(), txtMensagem.getText().trim());
		if (!ok) {
			// The form is kept so the ticket can be sent again.
			JOptionPane.showMessageDialog(null, "Não foi possível abrir o chamado. Verifique a conexão e entre novamente.");
			return;
		}
		// Cleared and reloaded before the message, so the new ticket is already listed behind it.
		cboCategoria.setSelectedIndex(0);
		txtAssunto.setText(null);
		txtMensagem.setText(null);
		carregarListas();
		JOptionPane.showMessageDialog(null, "Chamado aberto com sucesso");
	}
}
