/*
 * Tests the main window on its own: the status labels, the manual update check when the server has
 * no descriptor, changing the logo through a file chooser, the owner-only licence menu, and
 * logging out. Each test starts with abrirPrincipal and reads the window through principal. Static
 * members of TelaPrincipal that touch widgets are read or set on the event thread.
 */
package br.com.os.telas;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.os.TesteBase;
import br.com.os.dal.ModuloConexao;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JLabel;

import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.core.matcher.JLabelMatcher;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.finder.JFileChooserFinder;
import org.assertj.swing.fixture.JFileChooserFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.junit.Test;

public class TelaPrincipalTeste extends TesteBase {

    /** Clock, operator, subscription line and, once the background check fails (no package here), the version. */
    @Test
    public void janelaPrincipalMostraRelogioOperadorAssinaturaEVersao() {
        abrirPrincipal();
        String hoje = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // Each text is polled on its own, because the labels fill in at different moments.
        for (String texto : new String[] {hoje, "Operador: Administrador", "Teste grátis até 01/03/2027", "Versão 1.0.13"}) {
            esperar(texto, () -> principal.label(JLabelMatcher.withText(texto)) != null);
        }
        // Only the HH:mm:ss shape of the clock is checked, since its value changes every second.
        principal.label(JLabelMatcher.withText(Pattern.compile("\\d{2}:\\d{2}:\\d{2}"))).requireVisible();
    }

    /** With no update descriptor on the server, the manual check reports the failure. */
    @Test
    public void verificarAtualizacoesSemRespostaMostraOErro() {
        abrirPrincipal();
        // The manual check starts only after the background one has shown its result.
        esperar("consulta em segundo plano", () -> principal.label(JLabelMatcher.withText("Versão 1.0.13")) != null);
        principal.menuItemWithPath("Ajuda", "Verificar atualizações (v1.0.13)").click();
        confirmarMensagem("Não foi possível consultar atualizações agora.");
    }

    @Test
    public void logotipoEscolhidoApareceNaTelaPrincipal() throws Exception {
        File png = new File(Files.createTempDirectory("logo").toFile(), "nova.png");
        // A blank 200x100 image, twice as wide as it is tall.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        abrirPrincipal();
        principal.menuItemWithPath("Opções", "Alterar Logotipo").click();
        // The chooser can take a while to appear, so the lookup waits up to ten seconds.
        JFileChooserFixture fc = JFileChooserFinder.findFileChooser().withTimeout(10000).using(robot);
        fc.selectFile(png);
        fc.approve();
        confirmarMensagem("Logotipo atualizado com sucesso");
        // The chosen image is copied into the local database folder under a fixed name.
        assertTrue(new File(ModuloConexao.PASTA_BANCO_LOCAL, "logo_empresa.png").isFile());
        // O logo padrão em branco tem 100x100; o escolhido (200x100) cabe em 100x50
        principal.label(new GenericTypeMatcher<JLabel>(JLabel.class, true) {
            @Override
            protected boolean isMatching(JLabel l) {
                Icon i = l.getIcon();
                return i != null && i.getIconWidth() == 100 && i.getIconHeight() == 50;
            }
        }).requireVisible();
    }

    @Test
    public void itemDoOwnerAbreGestaoDeLicencas() {
        abrirPrincipal();
        // Disabled at start, as no owner has logged in.
        principal.menuItemWithPath("Cadastro", "Gestão de licenças").requireDisabled();
        // Como o ramo owner de TelaLogin.logar (o servidor de teste recusa todo login)
        TelaPrincipal.ownerTokenAtual = "token-owner";
        // Enabled on the event thread; with the made-up token the licence query fails, yet the
        // frame must still open.
        GuiActionRunner.execute(() -> TelaPrincipal.menCadLicencas.setEnabled(true));
        principal.menuItemWithPath("Cadastro", "Gestão de licenças").click();
        confirmarMensagem("Não foi possível consultar as licenças. Faça login mestre novamente.");
        quadro("Gestão de licenças").requireVisible();
    }

    @Test
    public void trocarUsuarioRevogaMenusFinanceiros() {
        abrirPrincipal();
        principal.menuItemWithPath("Opções", "Sair / Trocar usuário").click();
        responder(dialogo("Deseja sair deste usuário"), JOptionPaneFixture::yesButton);
        // Banco novo, sem operadores: a seleção é o "Primeiro acesso", que é cancelado
        responder(dialogo("Primeiro acesso"), JOptionPaneFixture::cancelButton);
        // The three menu states are read together on the event thread and returned as one array.
        boolean[] ativos = GuiActionRunner.execute(() -> new boolean[]{
            TelaPrincipal.menRelVendas.isEnabled(), TelaPrincipal.menRelResumo.isEnabled(),
            TelaPrincipal.menCadOperadores.isEnabled()});
        // Logging out must disable all three menus, since none was re-enabled by a new login.
        assertFalse(ativos[0] || ativos[1] || ativos[2]);
    }
}
