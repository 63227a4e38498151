/*
 * Exercises the customer register frame and the PDV frame's use of what it stores, opening each
 * through the menus with abrir. The first test adds a customer, edits it, finds it from the PDV
 * and removes it. The second shows that a blank name or phone stops the insert. Form fields are
 * looked up through campo by the text of their labels.
 */
package br.com.os.telas;

import static org.assertj.swing.core.matcher.JButtonMatcher.withText;
import static org.assertj.swing.data.TableCell.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.os.TesteBase;


import javax.swing.JTextArea;

import org.assertj.swing.core.matcher.JLabelMatcher;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.fixture.JInternalFrameFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.junit.Test;

public class TelaClienteTeste extends TesteBase {

    @Test
    public void clienteCadastradoEAlteradoEhAchadoNoPdvAteSerRemovido() {
        abrirPrincipal();
        JInternalFrameFixture cli = abrir("Clientes", "Cadastro", "Cliente");
        campo(cli.target(), "*Nome:").enterText("Maria Lima");
        campo(cli.target(), "*Telefone:").enterText("1133334444");
        cli.button(withText("Adicionar")).click();
        confirmarMensagem("Cliente adicionado com sucesso");

        // The search box filters the table, and exactly one row must remain before row 0 is
        // clicked to load it into the form.
        campo(cli.target(), "Pesquisar cliente (nome):").enterText("Maria");
        cli.table().requireRowCount(1).cell(row(0).column(1)).click();
        // deleteText comes first; otherwise the new name would be typed after "Maria Lima".
        campo(cli.target(), "*Nome:").deleteText().enterText("Maria Souza");
        campo(cli.target(), "Endereço:").enterText("Rua das Flores 10");
        campo(cli.target(), "WhatsApp:").enterText("11999990000");
        cli.button(withText("Alterar")).click();
        confirmarMensagem("Cliente alterado com sucesso");

        JInternalFrameFixture pdv = abrir("PDV - Venda", "PDV");
        // The PDV search for "Souza" can find the customer only under the edited name, which
        // proves that Alterar saved it.
        buscarNoPdv(pdv);
        JOptionPaneFixture escolha = dialogo("Selecione o cliente");
        // The choice list joins the name and the phone with an em dash.
        escolha.comboBox().requireSelection("Maria Souza — 1133334444");
        responder(escolha, JOptionPaneFixture::okButton);
        esperar("cliente no recibo", () -> pdv.label(JLabelMatcher.withText(
                "Cliente: Maria Souza — WhatsApp 11999990000")) != null);
        // Read on the event thread; the first JTextArea in the main window is taken as the
        // preview, and it must show the edited address.
        String preview = GuiActionRunner.execute(() -> robot.finder()
                .findByType(principal.target(), JTextArea.class).getText());
        assertTrue(preview, preview.contains("Maria Souza") && preview.contains("Rua das Flores 10"));

        // The returned fixture is ignored and cli is used again, so this relies on the menu
        // bringing back the same frame.
        abrir("Clientes", "Cadastro", "Cliente");
        cli.table().requireRowCount(1).cell(row(0).column(1)).click();
        cli.button(withText("Remover")).click();
        responder(dialogo("Tem certeza que deseja remover este cliente?"), JOptionPaneFixture::yesButton);
        confirmarMensagem("Cliente removido com sucesso");
        // Polled, since the table may refresh only after the removal message is closed.
        esperar("tabela vazia", () -> cli.table().rowCount() == 0);

        abrir("PDV - Venda", "PDV");
        buscarNoPdv(pdv);
        // The same "Souza" search now finds nothing, so the removal reached the data the PDV
        // reads.
        confirmarMensagem("Nenhum cliente encontrado.");
    }

    @Test
    public void nomeETelefoneSaoObrigatorios() throws Exception {
        abrirPrincipal();
        JInternalFrameFixture cli = abrir("Clientes", "Cadastro", "Cliente");
        campo(cli.target(), "*Nome:").enterText("Sem Fone");
        // Spaces alone count as an empty phone.
        campo(cli.target(), "*Telefone:").enterText("   ");
        cli.button(withText("Adicionar")).click();
        confirmarMensagem("Preencha Nome e Telefone");
        // Second case: an empty name with a valid phone.
        campo(cli.target(), "*Nome:").deleteText();
        campo(cli.target(), "*Telefone:").deleteText().enterText("1133334444");
        cli.button(withText("Adicionar")).click();
        confirmarMensagem("Preencha Nome e Telefone");
        // Neither refused attempt wrote a row.
        assertEquals("0", consultar("SELECT COUNT(*) FROM tbclientes"));
    }

    /** Opens a screen through the menu and waits until TelaPrincipal has maximized it. */
    private JInternalFrameFixture abrir(String titulo, String... menu) {
        principal.menuItemWithPath(menu).click();
        JInternalFrameFixture f = quadro(titulo);
        // isMaximum is read on the event thread, and waitForIdle lets the resulting layout events
        // finish before the caller clicks.
        esperar(titulo + " maximizado", () -> GuiActionRunner.execute(() -> f.target().isMaximum()));
        robot.waitForIdle();
        return f;
    }

    private void buscarNoPdv(JInternalFrameFixture pdv) {
        pdv.button(withText("Buscar cliente")).click();
        // The name prompt gets "Souza", which only the edited name contains.
        responder("Digite o nome", "Souza");
    }
}
