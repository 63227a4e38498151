/*
 * Tests TelaLogin and TelaCriarConta against the licence server in SERVIDOR, whose reply each test
 * sets before it acts. A new login window is shown before every test. preencher fills the fields
 * in on-screen order, entrar logs in with fixed credentials, and requireStatus checks the label
 * with the server-status icon.
 */
package br.com.os.telas;

import static org.assertj.swing.core.matcher.JButtonMatcher.withText;
import static org.junit.Assert.assertTrue;

import br.com.os.TesteBase;

import java.awt.Container;
import java.awt.Window;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.finder.WindowFinder;
import org.assertj.swing.fixture.FrameFixture;
import org.assertj.swing.fixture.JLabelFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.assertj.swing.fixture.JTextComponentFixture;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Login and sign-up against the stand-in licence server. The login test stops the server, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TelaLoginTeste extends TesteBase {

    /**
     * Replaced in abrirLogin before each test, so no test sees the state a previous one left.
     */
    private FrameFixture login;

    @Before
    public void abrirLogin() {
        // The window is built and shown on the event thread, as Swing requires, and then wrapped
        // in a fixture.
        login = new FrameFixture(robot, GuiActionRunner.execute(() -> {
            TelaLogin t = new TelaLogin();
            t.setVisible(true);
            return t;
        }));
    }

    /** Puts the texts into the window's text and password fields, top to bottom. */
    private void preencher(FrameFixture janela, String... textos) {
        // Sorted by screen y so that textos[i] goes to the i-th field from the top; extra entries,
        // such as the expected message in each caso, are never read.
        List<JTextField> campos = robot.finder().findAll((Container) janela.target(),
                new GenericTypeMatcher<JTextField>(JTextField.class) {
                    @Override
                    protected boolean isMatching(JTextField c) {
                        return true;
                    }
                }).stream().sorted(Comparator.comparingInt(c -> c.getLocationOnScreen().y))
                .collect(Collectors.toList());
        for (int i = 0; i < campos.size(); i++) {
            robot.click(campos.get(i)); // after a dialog closes, Xvfb leaves no focus owner
            // setText replaces the content, so repeated fills in a loop do not pile up text the
            // way enterText would.
            new JTextComponentFixture(robot, campos.get(i)).setText(textos[i]);
        }
    }

    /**
     * Without a window manager, a window packed before it is placed (TelaCriarConta) sometimes stays on screen where Swing no longer believes it is, and the robot's clicks
     * miss it. Moving it makes both agree.
     */
    private static void assentar(Window janela) {
        GuiActionRunner.execute(() -> janela.setLocation(20, 20));
    }

    private void entrar() {
        preencher(login, LOGIN, "senha-qualquer");
        login.button(withText("Login")).click();
    }

    private void requireStatus(String dica, String icone) {
        // The status label is found as the label that carries an icon, and its tooltip and icon
        // then identify the state.
        JLabelFixture status = login.label(new GenericTypeMatcher<JLabel>(JLabel.class) {
            @Override
            protected boolean isMatching(JLabel l) {
                return l.getIcon() != null;
            }
        });
        status.requireToolTip(dica);
        // Only the ending of the icon description is checked, so just the icon file name is fixed.
        assertTrue(((ImageIcon) status.target().getIcon()).getDescription().endsWith(icone));
    }

    @Test
    public void checkoutOferecidoQuandoOTesteGratisTermina() {
        // The refusal reason for an expired trial is what makes the screen ask about a
        // subscription.
        SERVIDOR.recusarLoginCom("trial_expirado");
        entrar();
        responder(dialogo("Assinatura necessária"), JOptionPaneFixture::yesButton);
        // Xvfb has no browser (Desktop BROWSE unsupported), so the program shows the checkout URL.
        confirmarMensagem("Não foi possível abrir o navegador. Acesse manualmente:\n"
                + SERVIDOR.urlApi() + "/billing/pagina");
        // A refused login still leaves the server marked as reachable.
        requireStatus("Servidor de licenças disponível", "ok.png");
    }

    @Test
    public void criarContaConfereOsCamposEMostraARecusaDoServidor() {
        login.button(withText("Criar conta (3 meses grátis)")).click();
        FrameFixture conta = WindowFinder.findFrame(TelaCriarConta.class).using(robot);
        assentar(conta.target());
        String campos = "Informe nome, e-mail válido e uma senha com pelo menos 8 caracteres.";
        // Columns: name, e-mail, password, confirmation, expected message. The first three rows
        // each break one rule (a two-letter name, an e-mail without @, a seven-character
        // password), the fourth has a mismatched confirmation, and the last passes every local
        // check and gets the server's refusal.
        String[][] casos = {
            {"Lo", "loja@teste.com", "12345678", "12345678", campos},
            {"Loj", "lojateste.com", "12345678", "12345678", campos},
            {"Loj", "loja@teste.com", "1234567", "1234567", campos},
            {"Loj", "loja@teste.com", "12345678", "12345679", "A confirmação da senha não confere."},
            {"Loj", "loja@teste.com", "12345678", "12345678", "Limite de cadastros atingido. Tente novamente mais tarde."},
        };
        for (String[] caso : casos) {
            preencher(conta, caso);
            conta.button(withText("Criar conta grátis")).click();
            confirmarMensagem(caso[4]);
        }
        // After the server refuses, the button must be usable again so the user can retry.
        conta.button(withText("Criar conta grátis")).requireEnabled();
    }

    @Test
    public void loginRecusadoMostraAMensagemDeCadaMotivo() {
        // The default reason must map to the generic invalid-credentials message.
        SERVIDOR.recusarLoginCom(stub.ServidorRemoto.MOTIVO_PADRAO);
        entrar();
        confirmarMensagem("Usuário ou senha inválidos");
        requireStatus("Servidor de licenças disponível", "ok.png");

        SERVIDOR.recusarLoginCom("computador_nao_autorizado");
        entrar();
        confirmarMensagem("Este computador ainda não está autorizado para esta licença.");

        // With the server stopped, the failure becomes a connection error and the status icon
        // switches to erro.png.
        SERVIDOR.parar();
        entrar();
        confirmarMensagem("Não foi possível validar a licença. Verifique sua internet e tente novamente.");
        requireStatus("Não foi possível acessar o servidor de licenças", "erro.png");
    }
}
