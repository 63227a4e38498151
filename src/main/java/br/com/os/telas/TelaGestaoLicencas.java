/*
 * Shows a license management frame that works with a session token. It loads the accounts through
 * ModuloConexao, lists them in a read-only table narrowed by a search box, and creates, edits,
 * activates or deactivates accounts. The last fetched list is kept in contas, and filtrar rebuilds
 * the table from it, so each successful change calls carregar to fetch again and redraw. Selecting
 * a row copies its name and e-mail into the form fields that alterar then reads. Every server call
 * passes the token received by the constructor.
 */
package br.com.os.telas;

import br.com.os.dal.ModuloConexao;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

/**
 * Lista, inclui e altera as licenças. O administrador mestre nunca informa a
 * senha atual de uma conta; ao alterar, a senha nova é opcional.
 */
public class TelaGestaoLicencas extends JInternalFrame {
    private final String token;
    /**
     * The other methods read the id from column 0, the name from column 1 and the e-mail from
     * column 2, so the column order must stay as is. Returning false from isCellEditable keeps
     * every cell read-only.
     */
    private final DefaultTableModel modelo = new DefaultTableModel(new String[]{"ID", "Nome", "E-mail", "Perfil", "Ativo", "Validade"}, 0) {
        public boolean isCellEditable(int linha, int coluna) { return false; }
    };
    private final JTable tabela = new JTable(modelo);
    private final JTextField pesquisa = new JTextField();
    private final JTextField nome = new JTextField();
    private final JTextField email = new JTextField();
    private final JPasswordField senha = new JPasswordField();
    /**
     * Holds the full, unfiltered result of the last fetch; filtrar only reads it.
     */
    private List<ModuloConexao.ContaLicenca> contas = new ArrayList<>();

    public TelaGestaoLicencas(String tokenSessao) {
        // The four flags make the internal frame resizable, closable, maximizable and iconifiable.
        super("Gestão de licenças", true, true, true, true);
        this.token = tokenSessao;
        setLayout(new BorderLayout(8, 8));
        JPanel topo = new JPanel(new BorderLayout(8, 0));
        JPanel filtro = new JPanel(new BorderLayout(5, 0));
        filtro.add(new JLabel("Pesquisar:"), BorderLayout.WEST);
        // All three document events call filtrar, so the table is redrawn on each keystroke in the
        // search box.
        pesquisa.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { filtrar(); }
            public void removeUpdate(DocumentEvent e) { filtrar(); }
            public void changedUpdate(DocumentEvent e) { filtrar(); }
        });
        filtro.add(pesquisa, BorderLayout.CENTER);
        topo.add(filtro, BorderLayout.CENTER);
        JButton atualizar = new JButton("Atualizar lista");
        atualizar.addActionListener(e -> carregar());
        topo.add(atualizar, BorderLayout.EAST);
        add(topo, BorderLayout.NORTH);

        // Fills the form whenever the table selection changes; preencherSelecionado ignores the
        // case where no row is selected.
        tabela.getSelectionModel().addListSelectionListener(e -> preencherSelecionado());
        add(new JScrollPane(tabela), BorderLayout.CENTER);

        // GridLayout fills row by row, so the three labels form the top row and the fields in the
        // same order sit beneath them.
        JPanel form = new JPanel(new GridLayout(2, 3, 6, 6));
        form.add(new JLabel("Nome / empresa:"));
        form.add(new JLabel("E-mail:"));
        form.add(new JLabel("Senha nova (opcional):"));
        form.add(nome); form.add(email); form.add(senha);
        JPanel centro = new JPanel(new BorderLayout(0, 6));
        centro.add(form, BorderLayout.CENTER);
        JPanel acoes = new JPanel();
        JButton criarBtn = new JButton("Criar 3 meses grátis");
        criarBtn.addActionListener(e -> criar());
        JButton alterarBtn = new JButton("Alterar selecionado");
        alterarBtn.addActionListener(e -> alterar());
        acoes.add(criarBtn); acoes.add(alterarBtn);
        centro.add(acoes, BorderLayout.SOUTH);

        JPanel gerencia = new JPanel();
        JButton ativar = new JButton("Ativar selecionado");
        ativar.addActionListener(e -> alterarSituacao(true));
        JButton desativar = new JButton("Desativar selecionado");
        desativar.addActionListener(e -> alterarSituacao(false));
        gerencia.add(ativar); gerencia.add(desativar);

        JPanel parteInferior = new JPanel(new BorderLayout());
        parteInferior.add(centro, BorderLayout.CENTER);
        parteInferior.add(gerencia, BorderLayout.SOUTH);
        add(parteInferior, BorderLayout.SOUTH);
        setSize(900, 600);
        // Loads the list at construction so the table already has data when the frame is first
        // shown.
        carregar();
    }

    /**
     * Replaces contas and redraws it with the current search term; an empty result shows the
     * message asking for a new master login.
     */
    private void carregar() {
        contas = ModuloConexao.listarLicencas(token);
        filtrar();
        if (contas.isEmpty()) JOptionPane.showMessageDialog(this, "Não foi possível consultar as licenças. Faça login mestre novamente.");
    }

    /**
     * Clears every row and adds back the accounts whose name or e-mail contains the term, ignoring
     * case. For example, "ana" matches "Mariana". An empty term shows everything, and an ativo
     * value of "1" shows as "Sim" while any other value shows as "Não".
     */
    private void filtrar() {
        modelo.setRowCount(0);
        String termo = pesquisa.getText().trim().toLowerCase();
        for (ModuloConexao.ContaLicenca c : contas) {
            if (termo.isEmpty() || c.nome.toLowerCase().contains(termo) || c.email.toLowerCase().contains(termo)) {
                modelo.addRow(new Object[]{c.id, c.nome, c.email, c.perfil, "1".equals(c.ativo) ? "Sim" : "Não", c.validade});
            }
        }
    }

    /**
     * Copies the selected row's name and e-mail into the form and empties senha, so a password
     * typed earlier does not carry over to a different account.
     */
    private void preencherSelecionado() {
        int visual = tabela.getSelectedRow();
        if (visual < 0) return;
        nome.setText(String.valueOf(modelo.getValueAt(visual, 1)));
        email.setText(String.valueOf(modelo.getValueAt(visual, 2)));
        senha.setText("");
    }

    /**
     * Sends the id from column 0 with the new state and, on success, fetches the list again so the
     * Ativo column shows the change.
     */
    private void alterarSituacao(boolean ativo) {
        int visual = tabela.getSelectedRow();
        if (visual < 0) { JOptionPane.showMessageDialog(this, "Selecione uma licença na tabela."); return; }
        String id = String.valueOf(modelo.getValueAt(visual, 0));
        String contaEmail = String.valueOf(modelo.getValueAt(visual, 2));
        if (ModuloConexao.definirLicencaAtiva(token, id, ativo)) {
            JOptionPane.showMessageDialog(this, "Licença de " + contaEmail + (ativo ? " ativada." : " desativada."));
            carregar();
        } else {
            JOptionPane.showMessageDialog(this, "Não foi possível alterar a licença. Entre novamente como mestre.");
        }
    }

    /**
     * Here the password is required and must have at least 8 characters. The "@" check uses the
     * untrimmed e-mail, while the trimmed text is what gets sent.
     */
    private void criar() {
        char[] senhaAdmin = senha.getPassword();
        if (nome.getText().trim().length() < 3 || !email.getText().contains("@") || senhaAdmin.length < 8) {
            JOptionPane.showMessageDialog(this, "Preencha nome, e-mail e senha de pelo menos 8 caracteres.");
            return;
        }
        boolean ok = ModuloConexao.criarLicencaPeloOwner(token, nome.getText().trim(), email.getText().trim(), senhaAdmin);
        // The array is wiped right after the call, whatever the result.
        java.util.Arrays.fill(senhaAdmin, '\0');
        if (!ok) JOptionPane.showMessageDialog(this, "Não foi possível criar. O e-mail pode já estar cadastrado.");
        else {
            JOptionPane.showMessageDialog(this, "Licença criada com 3 meses de acesso grátis.");
            // The form is cleared on success so the next creation starts empty.
            nome.setText(""); email.setText(""); senha.setText("");
            carregar();
        }
    }

    /**
     * Here the password is optional: length 0 passes, lengths 1 to 7 are rejected, and 8 or more
     * pass. For example, 5 fails while 0 or 12 is accepted. The array is sent as it is, even when
     * empty.
     */
    private void alterar() {
        int visual = tabela.getSelectedRow();
        if (visual < 0) { JOptionPane.showMessageDialog(this, "Selecione uma licença para alterar."); return; }
        String id = String.valueOf(modelo.getValueAt(visual, 0));
        char[] senhaAdmin = senha.getPassword();
        if (nome.getText().trim().length() < 3 || !email.getText().contains("@") || (senhaAdmin.length > 0 && senhaAdmin.length < 8)) {
            JOptionPane.showMessageDialog(this, "Informe nome, e-mail válido e senha nova com ao menos 8 caracteres, se desejar alterá-la.");
            return;
        }
        boolean ok = ModuloConexao.alterarLicencaPeloOwner(token, id, nome.getText().trim(), email.getText().trim(), senhaAdmin);
        java.util.Arrays.fill(senhaAdmin, '\0');
        if (!ok) JOptionPane.showMessageDialog(this, "Não foi possível alterar. O e-mail pode já estar em uso.");
        else {
            JOptionPane.showMessageDialog(this, "Licença atualizada com sucesso.");
            // Only senha is cleared, so the name and e-mail stay in the form for the
            // still-selected account.
            senha.setText(""); carregar();
        }
    }
}
