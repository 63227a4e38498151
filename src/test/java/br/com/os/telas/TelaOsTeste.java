/*
 * Tests the service-order (OS) frame: creating, finding by number, editing and removing an OS, the
 * required fields, printing with a chosen layout, and the services report. Customers are inserted
 * into tbclientes with SQL before the main window opens. novaOs then goes through the menu, clears
 * the form, picks a customer by search, fills equipment, defect and value, and returns the new
 * number. Results are checked on screen, in tbos through SQL, and in the text of the Jasper report
 * that the program opens.
 */
package br.com.os.telas;

import static org.assertj.swing.core.matcher.JButtonMatcher.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.os.TesteBase;

import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;


import net.sf.jasperreports.engine.JasperPrint;

import org.assertj.swing.fixture.JInternalFrameFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.junit.Test;

public class TelaOsTeste extends TesteBase {

    /**
     * Written straight to the database before abrirPrincipal, so the OS screen's customer search
     * can find the customer.
     */
    private static void cliente(String nome, String fone) throws Exception {
        executar("INSERT INTO tbclientes(nomecli, fonecli) VALUES (?,?)", nome, fone);
    }

    private void digitar(JInternalFrameFixture os, String campo, String texto) {
        // The field is found by component name and focused before typing.
        focar(os.textBox(campo)).enterText(texto);
    }

    private JInternalFrameFixture telaOs() {
        principal.menuItemWithPath("Cadastro", "OS").click();
        return quadro("Ordem de Serviço");
    }

    private void escolherCliente(JInternalFrameFixture os, String busca) {
        os.button(withText("Buscar cliente")).click();
        // The click opens two dialogs: the search prompt, which gets the text, and then the
        // customer choice, which is answered with null.
        responder("nome ou telefone", busca);
        responder("Selecione o cliente da OS:", null);
    }

    /** Makes an OS through Cadastro › OS and returns the number the screen shows. */
    private int novaOs(String busca, String equipamento, String valor) {
        JInternalFrameFixture os = telaOs();
        // Clears whatever OS the frame already shows, so Adicionar starts from an empty form.
        os.button(withText("Limpar")).click();
        escolherCliente(os, busca);
        digitar(os, "txtEquipamento", equipamento);
        digitar(os, "txtDefeito", "Não liga");
        digitar(os, "txtValor", valor);
        os.button(withText("Adicionar")).click();
        responder("emitida com sucesso", null);
        // The new number is read back from txtOs, as the screen shows it after saving.
        return Integer.parseInt(os.textBox("txtOs").text());
    }

    @Test
    public void osGravadaEhAchadaPeloNumeroAlteradaERemovida() throws Exception {
        cliente("Ana Souza", "11911112222");
        abrirPrincipal();
        // "1191111" is a prefix of the phone, so this search matches by phone; the value is typed
        // with a decimal comma.
        int n = novaOs("1191111", "Notebook", "150,5");
        JInternalFrameFixture os = quadro("Ordem de Serviço");
        os.button(withText("Limpar")).click();
        os.button(withText("Pesquisar")).click();
        responder("Número da OS", String.valueOf(n));
        os.textBox("txtEquipamento").requireText("Notebook");
        os.textBox("txtDefeito").requireText("Não liga");
        // "150,5" comes back as "150.50", so the comma is accepted and two decimals are shown.
        os.textBox("txtValor").requireText("150.50");
        os.label("lblCliente").requireText("Ana Souza — 11911112222");

        digitar(os, "txtServico", "Troca da fonte");
        os.comboBox("cboSituacao").selectItem("Entregue");
        os.button(withText("Alterar")).click();
        responder("OS alterada", null);
        try (Connection c = banco();
             PreparedStatement ps = c.prepareStatement("SELECT servico, situacao, data FROM tbos WHERE idos=?")) {
            ps.setInt(1, n);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals("Troca da fonte", rs.getString(1));
            assertEquals("Entregue", rs.getString(2));
            // Alterar stores the date as text in yyyy-MM-dd HH:mm:ss form.
            assertTrue(rs.getString(3).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        }

        os.button(withText("Remover")).click();
        responder(dialogo("remover esta OS"), JOptionPaneFixture::yesButton);
        responder("OS removida", null);
        os.button(withText("Pesquisar")).click();
        responder("Número da OS", String.valueOf(n));
        // The same number is no longer found after removal.
        responder("não encontrada", null);
    }

    @Test
    public void clienteEquipamentoEDefeitoSaoExigidosCadaUmComSuaMensagem() throws Exception {
        cliente("Dora Reis", "41977778888");
        abrirPrincipal();
        JInternalFrameFixture os = telaOs();
        // With an empty form the customer is checked first. Each fix then reveals the next missing
        // field: equipment, then defect.
        os.button(withText("Adicionar")).click();
        responder("Selecione o cliente da OS", null);
        escolherCliente(os, "Dora");
        os.button(withText("Adicionar")).click();
        responder("Preencha o equipamento", null);
        digitar(os, "txtEquipamento", "Monitor");
        os.button(withText("Adicionar")).click();
        responder("Preencha o defeito", null);
        // None of the refused attempts saved the OS.
        assertEquals("0", consultar("SELECT COUNT(*) FROM tbos WHERE equipamento='Monitor'"));
    }

    @Test
    public void osImpressaNoModeloViaDuplaComAsObservacoesNasDuasVias() throws Exception {
        cliente("Bruno Lima", "2133334444");
        abrirPrincipal();
        principal.menuItemWithPath("Opções", "Personalizar Formulário da OS").click();
        JOptionPaneFixture f = dialogo("Personalizar Formulário da OS");
        // End moves the combo to its last entry, index 2, and the print is then expected to use
        // OsModelo3.
        f.comboBox().focus().pressAndReleaseKeys(KeyEvent.VK_END);
        f.comboBox().requireSelection(2);
        f.textBox().deleteText().enterText("Garantia de 90 dias");
        responder(f, JOptionPaneFixture::okButton);
        responder("Configuração salva", null);

        int n = novaOs("Bruno", "Impressora", "80");
        quadro("Ordem de Serviço").button(withText("Imprimir")).click();
        JasperPrint print = relatorioAberto();
        String t = texto(print);
        assertEquals("OsModelo3", print.getName());
        assertEquals(1, print.getPages().size());
        assertTrue(t, t.contains("VIA DA EMPRESA") && t.contains("VIA DO CLIENTE"));
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences.
        // A count of 2 means once per copy, and the "\n" after the number keeps, for example, OS 1
        // from matching inside OS 12.
        assertEquals(t, 2, t.split("OS Nº " + n + "\n", -1).length - 1);
        assertEquals(t, 2, t.split("Garantia de 90 dias", -1).length - 1);
        assertEquals(t, 2, t.split("Bruno Lima", -1).length - 1);
    }

    @Test
    public void servicosDeHojeListaAOsDoDiaEDeixaDeForaAOutra() throws Exception {
        cliente("Carla Dias", "3135556666");
        abrirPrincipal();
        int doDia = novaOs("Carla", "Tablet", "80");
        int outra = novaOs("Carla", "Celular", "1000");
        // Every OS but doDia goes to another day, so the total is doDia's value alone.
        executar("UPDATE tbos SET data='2020-01-15 10:00:00' WHERE idos<>?", doDia);
        principal.menuItemWithPath("Relatório", "Serviços").click();
        // The period prompt is accepted with its default value.
        responder("Período do relatório de serviços", null);
        String t = texto(relatorioAberto());
        // Comparing whole lines keeps a number such as "1" from matching inside "10" or in a date.
        List<String> linhas = Arrays.asList(t.split("\n"));
        assertTrue(t, linhas.contains(String.valueOf(doDia)));
        assertFalse(t, linhas.contains(String.valueOf(outra)));
        assertTrue(t, linhas.contains("Carla Dias"));
        assertTrue(t, linhas.contains(new SimpleDateFormat("dd/MM/yyyy").format(new Date())));
        // Either decimal separator is accepted; the two lines are doDia's value and the total,
        // which is that same 80.00.
        assertEquals(t, 2, linhas.stream().filter(l -> l.matches("80[.,]00")).count());
    }
}
