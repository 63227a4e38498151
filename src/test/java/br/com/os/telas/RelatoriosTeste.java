/*
 * Fills each report through the screens that produce it and checks the report's text: clients,
 * sales by period, stock, barcode labels and the sale receipt. Data comes in either as direct SQL
 * inserts (clients, sale dates) or by driving Cadastro › Produtos and the PDV, whose sale number
 * is read back as the highest idvenda. The expected strings show the report text as its elements
 * in order, each followed by a newline. The receipt test also fills Cupom.jasper directly, with no
 * logo and with a missing logo file.
 */
package br.com.os.telas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.os.TesteBase;
import br.com.os.dal.CaminhosProjeto;
import br.com.os.dal.ConfigCupom;

import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTextField;

import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.core.matcher.JButtonMatcher;
import org.assertj.swing.fixture.JInternalFrameFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.assertj.swing.fixture.JTextComponentFixture;
import org.junit.Test;

/** Each report opened from its menu, filled the way its screen fills it, with data entered in the program. */
public class RelatoriosTeste extends TesteBase {

    @Test
    public void clientesListaOsDadosDeCadaCliente() throws Exception {
        // Inserted straight into tbclientes, so the report must show data it did not enter through
        // the UI.
        inserirCliente("Maria Souza", "Rua das Flores, 10", "(11) 3333-4444", "(11) 98888-7777", "maria@ex.com");
        abrirPrincipal().menuItemWithPath("Relatório", "Clientes").click();
        responder(dialogo("confirma a impressão"), JOptionPaneFixture::yesButton);
        String t = texto(relatorioAberto());
        for (String s : new String[] {"Maria Souza", "Rua das Flores, 10", "(11) 3333-4444", "(11) 98888-7777", "maria@ex.com"}) {
            assertTrue(s, t.contains(s));
        }
    }

    @Test
    public void vendasDeixaForaAVendaDepoisDoFimDoPeriodo() throws Exception {
        abrirPrincipal();
        // Price 7,25: the older sale totals R$ 7,25 and the newer one, with two units, R$ 14,50.
        cadastrarProduto("7001", "Caneta", "1", "7,25", "10");
        int antiga = vender(false, "7001");
        int recente = vender(false, "7001", "7001");
        // Dates are set after the sales, so only the January sale falls before the end date
        // 2020-03-01.
        datar(antiga, "2020-01-15 10:00:00");
        datar(recente, "2020-06-10 10:00:00");
        principal.menuItemWithPath("Relatório", "Vendas").click();
        JOptionPaneFixture d = dialogo("Período do relatório");
        campo(d.target(), "Data fim (AAAA-MM-DD, opcional):").enterText("2020-03-01");
        responder(d, JOptionPaneFixture::okButton);
        String t = texto(relatorioAberto());
        // The old sale appears as 15/01/2020 10:00 with payment "Dinheiro" and operator
        // "Administrador", though vender picked no payment.
        assertTrue(t, t.contains("15/01/2020 10:00") && t.contains("Dinheiro") && t.contains("Administrador"));
        assertTrue(t, t.contains("Total do período: R$ 7,25"));
        // Neither the June date nor its 14,50 total may appear.
        assertFalse(t, t.contains("10/06/2020") || t.contains("14,50"));
    }

    @Test
    public void estoqueMostraCodigoNomeEstoqueCustoEPreco() throws Exception {
        abrirPrincipal();
        // "1234,5" and "2500" must appear as R$ 1.234,50 and R$ 2.500,00, in the order code, name,
        // stock, cost, price.
        cadastrarProduto("8001", "Cabo USB", "1234,5", "2500", "4");
        principal.menuItemWithPath("Relatório", "Estoque").click();
        responder(dialogo("confirma a emissão"), JOptionPaneFixture::yesButton);
        String t = texto(relatorioAberto());
        assertTrue(t, t.contains("8001\nCabo USB\n4\nR$ 1.234,50\nR$ 2.500,00\n"));
    }

    @Test
    public void etiquetasTemUmCodigoDeBarrasPorEtiqueta() throws Exception {
        abrirPrincipal();
        // Empty cost, so cadastrarProduto leaves Preço de Custo untouched; the returned frame is
        // reused to print labels.
        JInternalFrameFixture tela = cadastrarProduto("9001", "Pilha AA", "", "3,49", "7");
        tela.table().cell("Pilha AA").click();
        tela.button(JButtonMatcher.withText("Imprimir Etiquetas")).click();
        responder("Quantas etiquetas", "2");
        JasperPrint p = relatorioAberto();
        // Counts images over every page; two labels must give exactly two barcodes.
        long barras = p.getPages().stream().flatMap(g -> g.getElements().stream())
                .filter(e -> e instanceof JRPrintImage).count();
        assertEquals(2, barras);
        // Each label carries the name and price, so two labels give the pair twice.
        assertEquals("Pilha AA\nR$ 3,49\nPilha AA\nR$ 3,49\n", texto(p));
    }

    @Test
    public void cupomMostraItensTotalPagamentoClienteERodape() throws Exception {
        inserirCliente("Joana Lima", "Av. Central, 5", "(21) 2222-1111", "(21) 97777-6666", null);
        abrirPrincipal();
        cadastrarProduto("6001", "Sabonete", "1", "4,5", "9");
        principal.menuItemWithPath("PDV").click();
        JInternalFrameFixture pdv = quadro("PDV - Venda");
        // Payment and client are set before vender scans the items in the same PDV frame.
        pdv.comboBox().selectItem("PIX");
        pdv.button(JButtonMatcher.withText("Buscar cliente")).click();
        responder("Digite o nome", "Joana");
        responder("Selecione o cliente", null);
        // Printing is answered yes, so the receipt report opens.
        int id = vender(true, "6001", "6001");
        String t = texto(relatorioAberto());
        // Two units at R$ 4,50 give the line "2 x R$ 4,50" and the total R$ 9,00; the footer is
        // whatever ConfigCupom currently holds.
        for (String s : new String[] {"Venda nº " + id, "Sabonete", "2 x R$ 4,50", "R$ 9,00", "Pagamento: PIX",
                "Cliente: Joana Lima", "WhatsApp (21) 97777-6666", "Av. Central, 5",
                ConfigCupom.carregar().getProperty("rodape")}) {
            assertTrue(s + "\n" + t, t.contains(s));
        }
        // Without a logo file the receipt is still filled.
        Map<String, Object> par = new HashMap<>();
        // Same parameters as the receipt screen: sale id and logo path.
        par.put("idvenda", id);
        // The connection is closed after both fills.
        try (Connection c = banco()) {
            for (String logo : new String[] {null, "nao-existe.png"}) {
                par.put("logoPath", logo);
                assertTrue(texto(JasperFillManager.fillReport(CaminhosProjeto.relatorio("Cupom.jasper"), par, c))
                        .contains("Sabonete"));
            }
        }
    }

    /**
     * Fields are typed without emptying them first; the frame is returned so callers can act on
     * the product table.
     */
    private JInternalFrameFixture cadastrarProduto(String codigo, String nome, String custo, String preco,
            String estoque) {
        principal.menuItemWithPath("Cadastro", "Produtos").click();
        JInternalFrameFixture tela = quadro("Produtos");
        campo(tela.target(), "Código de Barras:").enterText(codigo);
        campo(tela.target(), "*Nome:").enterText(nome);
        if (!custo.isEmpty()) {
            campo(tela.target(), "Preço de Custo:").enterText(custo);
        }
        campo(tela.target(), "*Preço (venda):").enterText(preco);
        campo(tela.target(), "Estoque:").enterText(estoque);
        tela.button(JButtonMatcher.withText("Adicionar")).click();
        confirmarMensagem("Produto adicionado com sucesso");
        return tela;
    }

    /** Scans the codes in the PDV, finishes the sale and answers the print prompt; returns the sale number. */
    private int vender(boolean imprimir, String... codigos) throws Exception {
        principal.menuItemWithPath("PDV").click();
        JInternalFrameFixture pdv = quadro("PDV - Venda");
        // Only the box whose class is exactly JTextField matches; subclasses such as password or
        // formatted fields are skipped.
        JTextComponentFixture leitor = pdv.textBox(new GenericTypeMatcher<JTextField>(JTextField.class) {
            @Override
            protected boolean isMatching(JTextField c) {
                return c.getClass() == JTextField.class;
            }
        });
        for (String codigo : codigos) {
            // Enter after each code adds that item, so repeating a code adds it twice.
            leitor.enterText(codigo).pressAndReleaseKeys(KeyEvent.VK_ENTER);
        }
        pdv.button(JButtonMatcher.withText("Finalizar Venda")).click();
        responder(dialogo("Confirma a finalização"), JOptionPaneFixture::yesButton);
        responder(dialogo("Deseja imprimir o cupom"), imprimir ? JOptionPaneFixture::yesButton : JOptionPaneFixture::noButton);
        // The new sale is taken to be the one with the highest idvenda.
        return Integer.parseInt(consultar("SELECT MAX(idvenda) FROM tbvendas"));
    }

    private static void inserirCliente(Object... dados) throws Exception {
        // Values map in order to name, address, phone, WhatsApp and email; a null leaves the
        // column empty.
        executar("INSERT INTO tbclientes(nomecli, endcli, fonecli, whatsappcli, emailcli) VALUES (?,?,?,?,?)", dados);
    }

    private static void datar(int idVenda, String data) throws Exception {
        // Overwrites the stored sale time with text in "yyyy-MM-dd HH:mm:ss" form.
        executar("UPDATE tbvendas SET data = ? WHERE idvenda = ?", data, idVenda);
    }
}
