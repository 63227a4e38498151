package br.com.os.telas;

import static org.assertj.swing.core.matcher.JButtonMatcher.withText;
import static org.assertj.swing.data.TableCell.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.os.TesteBase;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.assertj.swing.core.matcher.JLabelMatcher;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.fixture.JButtonFixture;
import org.assertj.swing.fixture.JInternalFrameFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.assertj.swing.fixture.JTextComponentFixture;
import org.junit.Test;

public class TelaClienteTeste extends TesteBase {

    @Test
    public void clienteCadastradoEAlteradoEhAchadoNoPdvAteSerRemovido() {
        abrirMaximizada();
        JInternalFrameFixture cli = abrir("Clientes", "Cadastro", "Cliente");
        campo(cli, "*Nome:").enterText("Maria Lima");
        campo(cli, "*Telefone:").enterText("1133334444");
        cli.button(withText("Adicionar")).click();
        ok("Cliente adicionado com sucesso");

        campo(cli, "Pesquisar cliente (nome):").enterText("Maria");
        cli.table().requireRowCount(1).cell(row(0).column(1)).click();
        campo(cli, "*Nome:").deleteText().enterText("Maria Souza");
        campo(cli, "Endereço:").enterText("Rua das Flores 10");
        campo(cli, "WhatsApp:").enterText("11999990000");
        cli.button(withText("Alterar")).click();
        ok("Cliente alterado com sucesso");

        JInternalFrameFixture pdv = abrir("PDV - Venda", "PDV");
        buscarNoPdv(pdv);
        JOptionPaneFixture escolha = dialogo();
        escolha.comboBox().requireSelection("Maria Souza — 1133334444");
        fechar(escolha, JOptionPaneFixture::okButton);
        esperar("cliente no recibo", () -> pdv.label(JLabelMatcher.withText(
                "Cliente: Maria Souza — WhatsApp 11999990000")) != null);
        String preview = GuiActionRunner.execute(() -> robot.finder()
                .findByType(principal.target(), JTextArea.class).getText());
        assertTrue(preview, preview.contains("Maria Souza") && preview.contains("Rua das Flores 10"));

        abrir("Clientes", "Cadastro", "Cliente");
        cli.table().requireRowCount(1).cell(row(0).column(1)).click();
        cli.button(withText("Remover")).click();
        fechar(dialogo().requireMessage("Tem certeza que deseja remover este cliente?"), JOptionPaneFixture::yesButton);
        ok("Cliente removido com sucesso");
        esperar("tabela vazia", () -> cli.table().rowCount() == 0);

        abrir("PDV - Venda", "PDV");
        buscarNoPdv(pdv);
        ok("Nenhum cliente encontrado.");
    }

    @Test
    public void nomeETelefoneSaoObrigatorios() throws Exception {
        abrirMaximizada();
        JInternalFrameFixture cli = abrir("Clientes", "Cadastro", "Cliente");
        campo(cli, "*Nome:").enterText("Sem Fone");
        campo(cli, "*Telefone:").enterText("   ");
        cli.button(withText("Adicionar")).click();
        ok("Preencha Nome e Telefone");
        campo(cli, "*Nome:").deleteText();
        campo(cli, "*Telefone:").deleteText().enterText("1133334444");
        cli.button(withText("Adicionar")).click();
        ok("Preencha Nome e Telefone");
        try (Connection c = banco(); ResultSet rs = c.createStatement()
                .executeQuery("SELECT COUNT(*) FROM tbclientes")) {
            assertEquals(0, rs.getInt(1));
        }
    }

    /** Without a window manager MAXIMIZED_BOTH is ignored, so the window takes the screen as it would. */
    private void abrirMaximizada() {
        abrirPrincipal();
        GuiActionRunner.execute(() -> principal.target().setBounds(
                new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())));
        robot.waitForIdle();
    }

    /** Opens a screen through the menu and waits until TelaPrincipal has maximized it. */
    private JInternalFrameFixture abrir(String titulo, String... menu) {
        principal.menuItemWithPath(menu).click();
        JInternalFrameFixture f = quadro(titulo);
        esperar(titulo + " maximizado", () -> GuiActionRunner.execute(() -> f.target().isMaximum()));
        robot.waitForIdle();
        return f;
    }

    private void buscarNoPdv(JInternalFrameFixture pdv) {
        pdv.button(withText("Buscar cliente")).click();
        JOptionPaneFixture busca = dialogo();
        busca.textBox().enterText("Souza");
        fechar(busca, JOptionPaneFixture::okButton);
    }

    /** As confirmarMensagem, but pressing OK through fechar. */
    private void ok(String trecho) {
        JOptionPaneFixture d = dialogo();
        d.requireMessage(Pattern.compile("(?s).*" + Pattern.quote(trecho) + ".*"));
        fechar(d, JOptionPaneFixture::okButton);
    }

    /**
     * Presses the button with the space bar. Under Xvfb a dialog is sometimes drawn away from the
     * place Java reports for it, so a mouse click there misses it; the keyboard goes to the focused
     * dialog wherever it is drawn.
     */
    private void fechar(JOptionPaneFixture d, Function<JOptionPaneFixture, JButtonFixture> botao) {
        botao.apply(d).pressAndReleaseKeys(KeyEvent.VK_SPACE);
        esperar("diálogo fechado", () -> !d.target().isShowing());
    }

    /** The field laid out right after the label with this text, clicked to take back the focus a closed dialog keeps. */
    private JTextComponentFixture campo(JInternalFrameFixture quadro, String rotulo) {
        JLabel label = quadro.label(JLabelMatcher.withText(rotulo)).target();
        Component campo = GuiActionRunner.execute(() -> {
            Component[] irmaos = label.getParent().getComponents();
            return irmaos[Arrays.asList(irmaos).indexOf(label) + 1];
        });
        return new JTextComponentFixture(robot, (JTextComponent) campo).click();
    }
}
