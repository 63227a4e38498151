/*
 * Shows a self-service sign-up window that collects a name, an e-mail and a password typed twice,
 * checks them locally and then sends them to ModuloConexao.criarConta. The "criar" button's
 * listener runs criarConta. It either stops at a validation message, closes the window once the
 * account is created, or re-enables the button and turns the returned reason into a message. Both
 * password arrays are overwritten once the remote call returns.
 */
package br.com.os.telas;

import br.com.os.dal.ModuloConexao;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Cadastro público da empresa. A pessoa recebe acesso de 3 meses e define a
 * própria senha.
 */
public class TelaCriarConta extends JFrame {
    /**
     * The inputs are fields so that criarConta can read them, and criar is a field because
     * criarConta disables it and enables it again.
     */
    private final JTextField nome = new JTextField(24);
    private final JTextField email = new JTextField(24);
    private final JPasswordField senha = new JPasswordField(24);
    private final JPasswordField confirmarSenha = new JPasswordField(24);
    private final JButton criar = new JButton("Criar conta grátis");

    public TelaCriarConta() {
        setTitle("Criar conta - 3 meses grátis");
        // DISPOSE_ON_CLOSE closes only this window, so closing it leaves any other frames open.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);

        JPanel principal = new JPanel(new GridBagLayout());
        principal.setBorder(BorderFactory.createEmptyBorder(14, 16, 10, 16));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;
        // The intro text spans both grid columns on row 0, and gridwidth is set back to 1 right
        // after so that each label and its field take one column each.
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 2;
        principal.add(new JLabel("Teste completo por 3 meses. Depois, R$ 30,00 por mês."), gbc);
        gbc.gridwidth = 1;
        adicionarCampo(principal, gbc, "Nome / empresa:", nome);
        adicionarCampo(principal, gbc, "E-mail:", email);
        adicionarCampo(principal, gbc, "Senha (mín. 8 caracteres):", senha);
        adicionarCampo(principal, gbc, "Confirmar senha:", confirmarSenha);

        JPanel rodape = new JPanel();
        JButton cancelar = new JButton("Cancelar");
        cancelar.addActionListener(e -> dispose());
        criar.addActionListener(e -> criarConta());
        rodape.add(cancelar); rodape.add(criar);
        add(principal, BorderLayout.CENTER);
        add(rodape, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * The shared constraints object carries the current row from call to call, and gridy is raised
     * before adding, so the first call lands on row 1 under the intro. Because of this, the order
     * of the calls sets the order of the form rows.
     */
    private void adicionarCampo(JPanel p, GridBagConstraints g, String rotulo, Component c) {
        g.gridx = 0; g.gridy++; p.add(new JLabel(rotulo), g);
        g.gridx = 1; p.add(c, g);
    }

    /**
     * Passing input needs a trimmed name of at least 3 characters, an e-mail containing "@" and a
     * password of at least 8 chars. For example, "Ana" passes and "Al" fails. The e-mail is
     * lowercased before it is sent.
     */
    private void criarConta() {
        String nomeValor = nome.getText().trim();
        String emailValor = email.getText().trim().toLowerCase();
        char[] senhaValor = senha.getPassword();
        char[] confirmacao = confirmarSenha.getPassword();
        if (nomeValor.length() < 3 || !emailValor.contains("@") || senhaValor.length < 8) {
            JOptionPane.showMessageDialog(this, "Informe nome, e-mail válido e uma senha com pelo menos 8 caracteres.");
            return;
        }
        // Arrays.equals compares the characters, and a mismatch returns before the button is
        // touched.
        if (!java.util.Arrays.equals(senhaValor, confirmacao)) {
            JOptionPane.showMessageDialog(this, "A confirmação da senha não confere.");
            return;
        }
        // The button stays disabled while the account is being created so it cannot start a second
        // request.
        criar.setEnabled(false);
        ModuloConexao.Cadastro resultado = ModuloConexao.criarConta(nomeValor, emailValor, senhaValor);
        // Both arrays are overwritten with NUL before branching, so the typed password characters
        // are cleared whatever the outcome.
        java.util.Arrays.fill(senhaValor, '\0');
        java.util.Arrays.fill(confirmacao, '\0');
        if (resultado.isCriado()) {
            JOptionPane.showMessageDialog(this, "Conta criada com sucesso! Você tem 3 meses de acesso grátis.\nUse seu e-mail e a senha criada na tela de login.");
            dispose();
            return;
        }
        // The button is re-enabled only on failure so the user can retry; on success the window is
        // disposed instead.
        criar.setEnabled(true);
        // The literal is compared first, so a null reason simply matches nothing. Any reason other
        // than the two known codes falls through to the generic connection message.
        if ("email_em_uso".equals(resultado.getMotivo())) {
            JOptionPane.showMessageDialog(this, "Este e-mail já possui uma conta.");
        } else if ("muitas_tentativas".equals(resultado.getMotivo())) {
            JOptionPane.showMessageDialog(this, "Limite de cadastros atingido. Tente novamente mais tarde.");
        } else {
            JOptionPane.showMessageDialog(this, "Não foi possível criar a conta. Verifique sua internet e tente novamente.");
        }
    }
}
