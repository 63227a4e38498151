/*
 * Implements the login window: it checks the typed credentials with ModuloConexao.validarLicenca,
 * shows the license-server status as an icon, and turns each refusal reason into its own message
 * or the payment offer. On success it fills TelaPrincipal's static session fields, disposes
 * itself, opens TelaPrincipal, and only then enables that window's static menus and label
 * according to the returned profile. A second step then identifies the local operator by PIN
 * against the tboperadores table. The very first time that table has no active rows, it registers
 * an administrator operator instead. The same operator step can be reused from outside through
 * abrirSelecaoUsuarioLocal.
 */
package br.com.os.telas;

import br.com.os.dal.IconeAplicativo;
import br.com.os.dal.ModuloConexao;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

public class TelaLogin extends JFrame {

    Connection conexao = null;
    PreparedStatement pst = null;
    ResultSet rs = null;

    /**
     * Builds the widgets and applies the application icon. It then opens one local connection and
     * closes it at once, discarding any failure. The status icon is set to online whatever that
     * connection did, and it changes only after a login attempt.
     */
    public TelaLogin() {
        initComponents();
        IconeAplicativo.aplicar(this);
        try { ModuloConexao.conectorLocal().close(); } catch (Exception ignorado) { }
        definirStatusServidor(true);
    }

    /**
     * Swaps both the icon, loaded from the classpath under the given path, and the tooltip. Only
     * the servidor_indisponivel refusal in logar passes false; every other outcome passes true.
     */
    private void definirStatusServidor(boolean online) {
        String icone = online ? "/br/com/os/icones/ok.png" : "/br/com/os/icones/erro.png";
        lblStatus.setIcon(new ImageIcon(getClass().getResource(icone)));
        lblStatus.setToolTipText(online ? "Servidor de licenças disponível"
                : "Não foi possível acessar o servidor de licenças");
    }

    /**
     * Sends the trimmed user name and the raw password chars to the license check. Every invalid
     * result ends with return after its own message, so no session field is touched on failure.
     * Any unrecognised motivo text, including none, falls through to the generic invalid-user
     * message.
     */
    public void logar() {
        ModuloConexao.Licenca lic = ModuloConexao.validarLicenca(txtUsuario.getText().trim(),
                txtSenha.getPassword());
        if (!lic.isValida()) {
            if ("trial_expirado".equals(lic.getMotivo())) {
                definirStatusServidor(true);
                // An expired trial does not log in; the support token from the refused license is
                // passed on so the checkout can be started for it.
                oferecerPagamento(lic.getSupportToken());
            } else if ("computador_nao_autorizado".equals(lic.getMotivo())) {
                definirStatusServidor(true);
                JOptionPane.showMessageDialog(null,
                        "Este computador ainda não está autorizado para esta licença.\n\n"
                        + "A solicitação de troca de computador foi enviada à equipe Alfa Software. "
                        + "Aguarde a liberação e faça login novamente.");
            } else if ("servidor_indisponivel".equals(lic.getMotivo())) {
                definirStatusServidor(false);
                JOptionPane.showMessageDialog(null,
                        "Não foi possível validar a licença. Verifique sua internet e tente novamente.");
            } else {
                definirStatusServidor(true);
                JOptionPane.showMessageDialog(null, "Usuário ou senha inválidos");
            }
            return;
        }
        definirStatusServidor(true);
        // Only "admin", "owner" and "user" lead anywhere below. A valid license carrying any other
        // perfil leaves this window open with no message.
        String perfil = lic.getPerfil();

        /* dados comuns à sessão: usuário logado e token de suporte da licença */
        if ("admin".equals(perfil) || "owner".equals(perfil)) {
            // The session values are written before TelaPrincipal is created. The owner token is
            // kept only for "owner", so an "admin" login stores an empty string.
            TelaPrincipal.loginLicencaAtual = txtUsuario.getText().trim();
            TelaPrincipal.licencaAdminAtual = true;
            TelaPrincipal.ownerTokenAtual = "owner".equals(perfil) ? lic.getOwnerToken() : "";
            TelaPrincipal.suporteTokenAtual = lic.getSupportToken();
            JOptionPane.showMessageDialog(null, "Login realizado com sucesso");
            // The login frame is disposed rather than closed, so its EXIT_ON_CLOSE handler does
            // not end the application.
            this.dispose();
            new TelaPrincipal().setVisible(true);
            // Static menus and labels of TelaPrincipal are touched only after the new main window
            // exists and is visible.
            TelaPrincipal.atualizarStatusAssinatura(lic.getPlano(), lic.getExpiraEm());
            TelaPrincipal.menRel.setEnabled(true);
            TelaPrincipal.menRelResumo.setEnabled(true);
            TelaPrincipal.menRelVendas.setEnabled(true);
            TelaPrincipal.menCadOperadores.setEnabled(true);
            TelaPrincipal.lblUsuario.setText(lic.getUsuario());
            TelaPrincipal.lblUsuario.setForeground(Color.red);
            // An owner goes straight in as "Administrador" and also gets the license registration
            // menu. An admin still chooses an operator, with the extra option of confirming the
            // admin password for full access.
            if ("owner".equals(perfil)) {
                /* o Owner já é o Administrador da licença; não precisa escolher PIN */
                TelaPrincipal.operadorAtual = "Administrador";
                TelaPrincipal.menCadLicencas.setEnabled(true);
            } else {
                selecionarOperador(true, txtUsuario.getText().trim());
            }
        }

        // A "user" profile enables only the general report menu here. The sales, summary and
        // operator menus depend on the operator chosen next. Since there is no admin option, the
        // null login is never used.
        if ("user".equals(perfil)) {
            TelaPrincipal.loginLicencaAtual = txtUsuario.getText().trim();
            TelaPrincipal.licencaAdminAtual = false;
            TelaPrincipal.ownerTokenAtual = "";
            TelaPrincipal.suporteTokenAtual = lic.getSupportToken();
            JOptionPane.showMessageDialog(null, "Login realizado com sucesso");
            this.dispose();
            new TelaPrincipal().setVisible(true);
            TelaPrincipal.atualizarStatusAssinatura(lic.getPlano(), lic.getExpiraEm());
            TelaPrincipal.menRel.setEnabled(true);
            TelaPrincipal.lblUsuario.setText(lic.getUsuario());
            selecionarOperador(false, null);
        }

    }

    /** Oferece o pagamento quando o trial expirou: abre o checkout no navegador. */
    private void oferecerPagamento(String token) {
        // Only an explicit Yes continues. No or closing the dialog returns without contacting the
        // payment service.
        int resp = JOptionPane.showConfirmDialog(null,
                "Seu período de teste grátis terminou.\n\n"
                + "Para continuar usando o Alfa Software, assine por R$ 30,00/mês.\n"
                + "Deseja abrir o pagamento agora?",
                "Assinatura necessária", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (resp != JOptionPane.YES_OPTION) {
            return;
        }
        // A null URL means the checkout could not be started, and the user is told to retry.
        String url = ModuloConexao.iniciarPagamento(token);
        if (url == null) {
            JOptionPane.showMessageDialog(null,
                    "Não foi possível abrir o pagamento agora. Tente novamente em instantes.");
            return;
        }
        try {
            // If the browser cannot be opened for any reason, the URL is shown so it can be copied
            // by hand.
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception erro) {
            JOptionPane.showMessageDialog(null,
                    "Não foi possível abrir o navegador. Acesse manualmente:\n" + url);
        }
    }

    /** Reutilização local: escolhe operador/PIN ou valida uma senha administrativa. */
    public static void abrirSelecaoUsuarioLocal(boolean admin, String loginAtual) {
        // A full TelaLogin is built only to reach the instance method, so the constructor's
        // connection probe and icon loading run too. The frame is never shown. Disposing it after
        // the modal dialogs return releases its resources.
        TelaLogin tela = new TelaLogin();
        tela.selecionarOperador(admin, loginAtual);
        tela.dispose();
    }

    /** Identificação do OPERADOR logo após entrar no sistema. */
    private void selecionarOperador(boolean admin, String loginAtual) {
        // The connection stays open for the whole dialog loop and is also handed to
        // criarPrimeiroOperadorAdmin. It is closed when this block exits.
        try (Connection cx = ModuloConexao.conectorLocal()) {
            // LinkedHashMap keeps the ORDER BY nome order for the combo box. If two active rows
            // share a name, only the later row's pin and nivel are kept.
            LinkedHashMap<String, String[]> ops = new LinkedHashMap<>();
            try (PreparedStatement ps = cx.prepareStatement(
                    "SELECT nome, pin, nivel FROM tboperadores WHERE ativo = 1 ORDER BY nome");
                    ResultSet r = ps.executeQuery()) {
                while (r.next()) {
                    ops.put(r.getString("nome"), new String[]{r.getString("pin"), r.getString("nivel")});
                }
            }
            if (ops.isEmpty()) {
                /* Primeiro acesso: o primeiro a entrar cadastra o ADMINISTRADOR (o cliente) */
                criarPrimeiroOperadorAdmin(cx);
                return;
            }
            // The combo lists only the map keys, so every selectable name has an entry in ops.
            JComboBox<String> combo = new JComboBox<>(ops.keySet().toArray(new String[0]));
            JPasswordField campoPin = new JPasswordField();
            JPanel painel = new JPanel(new GridLayout(2, 2, 5, 5));
            painel.add(new JLabel("Operador:"));
            painel.add(combo);
            painel.add(new JLabel("PIN:"));
            painel.add(campoPin);
            // The option indexes differ by mode. With admin: 0 Entrar, 1 Entrar como
            // administrador, 2 Cancelar. Without it: 0 Entrar, 1 Cancelar. Closing the dialog
            // yields -1, which reaches the final else and returns.
            Object[] opcoes = admin
                    ? new Object[]{"Entrar", "Entrar como administrador", "Cancelar"}
                    : new Object[]{"Entrar", "Cancelar"};
            // The loop repeats until a correct PIN, a confirmed administrator, Cancel or a closed
            // dialog. Wrong input only shows a message and asks again.
            while (true) {
                int escolha = JOptionPane.showOptionDialog(null, painel,
                        "Quem está operando o sistema agora?",
                        JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, opcoes, opcoes[0]);
                // Index 1 means the admin button only when admin is true. In the non-admin list,
                // index 1 is Cancelar and is handled by the final else.
                if (admin && escolha == 1) {
                    JPasswordField campoSenha = new JPasswordField();
                    int ok = JOptionPane.showConfirmDialog(null, campoSenha,
                            "Confirme a senha do administrador",
                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
                    if (ok != JOptionPane.OK_OPTION) {
                        // Cancelling the password prompt goes back to the operator dialog instead
                        // of leaving.
                        continue;
                    }
                    ModuloConexao.Licenca confirmacao = ModuloConexao.validarLicenca(loginAtual,
                            campoSenha.getPassword());
                    // The password is checked again against the license server for the logged-in
                    // account. Only a valid result whose perfil is exactly "admin" unlocks full
                    // access.
                    if (confirmacao.isValida() && "admin".equals(confirmacao.getPerfil())) {
                        TelaPrincipal.operadorAtual = "Administrador";
                        TelaPrincipal.menRelVendas.setEnabled(true);
                        TelaPrincipal.menRelResumo.setEnabled(true);
                        TelaPrincipal.menCadOperadores.setEnabled(true);
                        JOptionPane.showMessageDialog(null, "Administrador confirmado. Acesso completo liberado.");
                        return;
                    }
                    JOptionPane.showMessageDialog(null, "Não foi possível confirmar a senha do administrador.");
                } else if (escolha == 0) {
                    // The typed PIN is compared exactly, without trimming, to the stored text. For
                    // example, operator "Ana" with pin "1234" and nivel "admin" gets the three
                    // restricted menus enabled; with any other nivel they are explicitly disabled.
                    String nome = (String) combo.getSelectedItem();
                    String pinDigitado = new String(campoPin.getPassword());
                    String[] dados = ops.get(nome);
                    if (pinDigitado.equals(dados[0])) {
                        TelaPrincipal.operadorAtual = nome;
                        boolean isAdmin = "admin".equals(dados[1]);
                        TelaPrincipal.menRelVendas.setEnabled(isAdmin);
                        TelaPrincipal.menRelResumo.setEnabled(isAdmin);
                        TelaPrincipal.menCadOperadores.setEnabled(isAdmin);
                        JOptionPane.showMessageDialog(null, "Usuário "
                                + nome + " confirmado. Acesso " + (isAdmin ? "administrador" : "limitado") + " liberado.");
                        return;
                    }
                    JOptionPane.showMessageDialog(null, "PIN incorreto");
                    // Only the PIN is cleared. The panel is reused on the next pass, so the combo
                    // keeps the chosen operator.
                    campoPin.setText("");
                } else {
                    // Cancel or closing the dialog leaves operadorAtual and the menus as they
                    // were.
                    return;
                }
            }
        } catch (Exception erro) {
            /* banco indisponível: segue sem identificar o operador */
        }
    }

    /** Primeiro acesso do ambiente: cadastra o operador ADMINISTRADOR (o cliente). */
    private void criarPrimeiroOperadorAdmin(Connection cx) {
        JTextField campoNome = new JTextField();
        JPasswordField campoPin = new JPasswordField();
        JPanel painel = new JPanel(new GridLayout(3, 1, 5, 5));
        painel.add(new JLabel("Nenhum operador cadastrado ainda. "
                + "Cadastre agora o operador administrador (você), que vê o módulo financeiro:"));
        JPanel campos = new JPanel(new GridLayout(2, 2, 5, 5));
        campos.add(new JLabel("Seu nome:"));
        campos.add(campoNome);
        campos.add(new JLabel("Escolha um PIN (números):"));
        campos.add(campoPin);
        painel.add(campos);
        int resp = JOptionPane.showConfirmDialog(null, painel, "Primeiro acesso",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (resp != JOptionPane.OK_OPTION) {
            return;
        }
        String nome = campoNome.getText().trim();
        // The name and PIN are both trimmed before the check. The PIN must be digits only, so "
        // 0042 " is stored as "0042" while "12a4" is rejected.
        String pin = new String(campoPin.getPassword()).trim();
        if (nome.isEmpty() || pin.isEmpty() || !pin.matches("\\d+")) {
            JOptionPane.showMessageDialog(null, "Nome ou PIN inválido. Feche e faça login novamente para tentar de novo.");
            return;
        }
        try (PreparedStatement ps = cx.prepareStatement(
                "INSERT INTO tboperadores(nome, pin, ativo, nivel) VALUES (?,?,1,'admin')")) {
            ps.setString(1, nome);
            ps.setString(2, pin);
            ps.executeUpdate();
            // The session fields change only after executeUpdate returns; any failure jumps to the
            // catch and shows the exception message instead.
            TelaPrincipal.operadorAtual = nome;
            TelaPrincipal.menRelVendas.setEnabled(true);
            TelaPrincipal.menRelResumo.setEnabled(true);
            TelaPrincipal.menCadOperadores.setEnabled(true);
            JOptionPane.showMessageDialog(null, "Operador administrador cadastrado com sucesso!");
        } catch (Exception erro) {
            JOptionPane.showMessageDialog(null, "Erro ao cadastrar operador: " + erro.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        txtUsuario = new JTextField();
        btnLogin = new JButton();
        btnCriarConta = new JButton();
        txtSenha = new JPasswordField();
        lblStatus = new JLabel();

        // Closing this window by the user ends the whole application.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("Sistema - Login");
        setResizable(false);

        jLabel1.setText("Usuario");

        jLabel2.setText("Senha");

        btnLogin.setText("Login");
        btnLogin.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnLoginActionPerformed(evt);
            }
        });

        btnCriarConta.setText("Criar conta (3 meses grátis)");
        btnCriarConta.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCriarContaActionPerformed(evt);
            }
        });

        // Starts with the online icon; the constructor sets it again together with the tooltip.
        lblStatus.setIcon(new ImageIcon(getClass().getResource("/br/com/os/icones/ok.png")));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(42, 42, 42)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(txtUsuario, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(lblStatus)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(btnLogin))
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                            .addComponent(jLabel2)
                            .addGap(18, 18, 18)
                            .addComponent(txtSenha, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE)))
                    .addComponent(btnCriarConta, GroupLayout.Alignment.TRAILING))
                .addContainerGap(45, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(27, 27, 27)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(txtUsuario, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                .addGap(23, 23, 23)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(txtSenha, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 17, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(btnLogin, GroupLayout.Alignment.TRAILING)
                    .addComponent(lblStatus, GroupLayout.Alignment.TRAILING))
                .addGap(12, 12, 12)
                .addComponent(btnCriarConta)
                .addGap(18, 18, 18))
        );

        // The fixed size is applied after the layout is set. Passing null centres the frame on the
        // screen.
        setSize(new Dimension(331, 242));
        setLocationRelativeTo(null);
    }

    private void btnLoginActionPerformed(ActionEvent evt) {
        // The login runs on the event thread, so the window stays busy until validation and all of
        // the following dialogs finish.
        logar();
    }

    private void btnCriarContaActionPerformed(ActionEvent evt) {
        // Account creation opens in a separate window, and the login window stays open behind it.
        new TelaCriarConta().setVisible(true);
    }

    /**
     * Nimbus is selected only if it is installed; otherwise the default look and feel stays. Each
     * failure is logged and startup continues. The first window is created on the event dispatch
     * thread.
     */
    public static void main(String args[]) {
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(TelaLogin.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(TelaLogin.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(TelaLogin.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(TelaLogin.class.getName()).log(Level.SEVERE, null, ex);
        }
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new TelaLogin().setVisible(true);
            }
        });
    }

    private JButton btnCriarConta;
    private JButton btnLogin;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel lblStatus;
    /**
     * Read through getPassword as a char array, both here and in the admin confirmation and
     * operator PIN fields.
     */
    private JPasswordField txtSenha;
    private JTextField txtUsuario;
}
