/*
 * Tests the PDV sale frame: scanning barcodes into the cart, picking a customer, changing or
 * removing items, finishing or cancelling a sale, reprinting, and finding the sale in Consultar
 * Vendas. Products and customers are inserted with SQL, and abrirPdv sets the field pdv that
 * bipar, alterarQuantidade and total act on. The cart is checked through the main window's side
 * preview and the total label, and a finished sale through tbvendas, tbvendas_itens and the stock
 * in tbprodutos.
 */
package br.com.os.telas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.os.TesteBase;

import java.awt.event.KeyEvent;
import java.time.LocalDate;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.data.TableCell;
import org.assertj.swing.fixture.JInternalFrameFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.assertj.swing.fixture.JTextComponentFixture;
import org.junit.Test;

public class TelaPdvTeste extends TesteBase {

    private JInternalFrameFixture pdv;

    @Test
    public void vendaComClienteGravaItensBaixaEstoqueEAchaEmConsultarVendas() throws Exception {
        // Prices go in as text, and a cost price is set so the item rows can be checked to carry
        // it.
        executar("INSERT INTO tbprodutos(codigobarras, nome, preco, precocusto, estoque) VALUES (?,?,?,?,?)",
                "7891", "Caneta", "2.50", "1.00", 10);
        executar("INSERT INTO tbprodutos(codigobarras, nome, preco, precocusto, estoque) VALUES (?,?,?,?,?)",
                "7892", "Caderno", "12.00", "7.00", 5);
        executar("INSERT INTO tbclientes(nomecli, fonecli) VALUES (?,?)", "João Lima", "11 3333-0000");
        executar("INSERT INTO tbclientes(nomecli, fonecli) VALUES (?,?)", "Maria Souza", "11 99999-0000");
        abrirPdv();
        // Three scans leave two rows: scanning the same code again raises that line's quantity to
        // 2 instead of adding a line.
        bipar("7891");
        bipar("7891");
        bipar("7892");
        pdv.table().requireRowCount(2);

        pdv.button(botao("Buscar cliente")).click();
        responder("Digite o nome", "Maria");
        responder(dialogo("Selecione o cliente"), JOptionPaneFixture::okButton); // a lista traz só Maria Souza
        pdv.comboBox().selectItem("PIX");
        // Polled, because the preview changes only after the choice dialog has closed.
        esperar("cliente na prévia", () -> previa().contains("Cliente: Maria Souza\nTel. 11 99999-0000"));
        String carrinho = previa();
        assertTrue(carrinho, carrinho.contains("Caneta\n  2 x R$ 2.50 = R$ 5.00"));
        // 2 x 2.50 + 1 x 12.00 = 17.00.
        assertTrue(carrinho, carrinho.contains("TOTAL: R$ 17.00"));

        pdv.table().selectRows(1);
        // Row 1 is Caderno, and quantity 2 gives 5.00 + 24.00 = 29.00.
        alterarQuantidade("2");
        total("29.00");

        pdv.button(botao("Finalizar Venda")).click();
        responder(dialogo("Confirma a finalização"), JOptionPaneFixture::yesButton);
        JOptionPaneFixture imprimir = dialogo("Venda nº 1 finalizada com sucesso! Total: R$ 29.00\nDeseja imprimir o cupom?");
        // Read while the print question is still open; the preview already shows the receipt of
        // the finished sale.
        String cupom = previa();
        assertTrue(cupom, cupom.startsWith("CUPOM NÃO FISCAL\nVenda nº 1\n"));
        assertTrue(cupom, cupom.contains("Caderno\n  2 x R$ 12.00 = R$ 24.00"));
        assertTrue(cupom, cupom.contains("Pagamento: PIX"));
        responder(imprimir, JOptionPaneFixture::noButton);
        // Finishing the sale empties the cart.
        pdv.table().requireRowCount(0);
        pdv.button(botao("Reimprimir Último Cupom")).click();
        String reimpresso = texto(relatorioAberto());
        assertTrue(reimpresso, reimpresso.contains("Venda nº 1") && reimpresso.contains("Caderno"));

        // idcli 2 is Maria Souza, the second customer inserted; the operator is recorded by name.
        assertEquals("29.00|PIX|Administrador|2",
                consultar("SELECT printf('%.2f|%s|%s|%d', total, formapagamento, operador, idcli) FROM tbvendas"));
        // Each item row keeps the product name, the quantity, the subtotal and the unit cost
        // copied from tbprodutos.
        assertEquals("Caneta 2 5.00 1.00,Caderno 2 24.00 7.00", consultar("SELECT group_concat(nomeproduto"
                + " || printf(' %d %.2f %.2f', quantidade, subtotal, precocusto)) FROM tbvendas_itens WHERE idvenda = 1"));
        // Stock fell from 10 to 8 and from 5 to 3; the text comparison with '7893' picks out only
        // 7891 and 7892.
        assertEquals("8,3", consultar("SELECT group_concat(estoque) FROM tbprodutos WHERE codigobarras < '7893'"));

        principal.menuItemWithPath("Consultar Vendas").click();
        JInternalFrameFixture vendas = quadro("Consultar Vendas");
        JTextComponentFixture pesquisa = vendas.textBox();
        // The search box matches the sale number, a date prefix such as "1999-" matches nothing,
        // and today's ISO date finds the sale, whose column 1 starts with that date.
        focar(pesquisa).enterText("1");
        vendas.table().requireRowCount(1).requireCellValue(TableCell.row(0).column(0), "1");
        pesquisa.deleteText().enterText("1999-");
        vendas.table().requireRowCount(0);
        String hoje = LocalDate.now().toString();
        pesquisa.deleteText().enterText(hoje);
        vendas.table().requireRowCount(1);
        assertTrue(vendas.table().valueAt(TableCell.row(0).column(1)).startsWith(hoje));
        vendas.table().selectRows(0);
        vendas.button(botao("Reimprimir Cupom")).click();
        reimpresso = texto(relatorioAberto());
        assertTrue(reimpresso, reimpresso.contains("Venda nº 1") && reimpresso.contains("Cliente: Maria Souza"));
    }

    @Test
    public void carrinhoRecusaQuantidadeAcimaDoEstoqueRemoveECancela() throws Exception {
        executar("INSERT INTO tbprodutos(codigobarras, nome, preco, estoque) VALUES (?,?,?,?)", "7893", "Pilha", "4.00", 3);
        executar("INSERT INTO tbprodutos(codigobarras, nome, preco, estoque) VALUES (?,?,?,?)", "7894", "Régua", "3.00", 5);
        abrirPdv();
        // A quantity of 4 set before scanning is above the stock of 3, so the scan is refused and
        // the cart stays empty.
        pdv.spinner().select(4);
        bipar("7893");
        responder(dialogo("Estoque insuficiente para Pilha. Disponível: 3"), JOptionPaneFixture::okButton);
        pdv.table().requireRowCount(0);
        pdv.spinner().select(1);
        bipar("7893");
        bipar("7894");

        pdv.table().selectRows(0);
        // Raising Pilha to 4 is refused, so the total stays at 4.00 + 3.00 = 7.00.
        alterarQuantidade("4");
        responder(dialogo("Estoque insuficiente. Disponível: 3"), JOptionPaneFixture::okButton);
        total("7.00");

        pdv.table().selectRows(1);
        // Row 1 is Régua; once it is removed the preview must no longer list it.
        pdv.button(botao("Remover Item Selecionado")).click();
        pdv.table().requireRowCount(1);
        assertFalse(previa().contains("Régua"));

        // Cancelling resets the total to 0.00 and the preview to the empty-cart text.
        pdv.button(botao("Cancelar Venda")).click();
        responder(dialogo("Cancelar a venda"), JOptionPaneFixture::yesButton);
        total("0.00");
        pdv.table().requireRowCount(0);
        assertTrue(previa().contains("Carrinho vazio."));
    }

    private void abrirPdv() {
        abrirPrincipal();
        principal.menuItemWithPath("PDV").click();
        pdv = quadro("PDV - Venda");
    }

    /** Types the code in the barcode field and presses Enter, as a reader does. */
    private void bipar(String codigo) {
        focar(pdv.textBox(leitor())).setText(codigo).pressAndReleaseKeys(KeyEvent.VK_ENTER);
    }

    private void alterarQuantidade(String qtd) {
        pdv.button(botao("Alterar Quantidade")).click();
        responder("Nova quantidade", qtd);
    }

    private static GenericTypeMatcher<JTextField> leitor() {
        return new GenericTypeMatcher<JTextField>(JTextField.class) {
            @Override
            protected boolean isMatching(JTextField c) {
                return c.getClass() == JTextField.class; // not the spinner's editor
            }
        };
    }

    private static GenericTypeMatcher<JButton> botao(String texto) {
        return new GenericTypeMatcher<JButton>(JButton.class) {
            @Override
            protected boolean isMatching(JButton b) {
                // The whole text must be equal, so "Reimprimir Cupom" never matches a longer
                // caption.
                return texto.equals(b.getText());
            }
        };
    }

    /** Waits for the total label: the code after a JOptionPane runs a moment after its button is clicked. */
    private void total(String valor) {
        esperar("Total: R$ " + valor, () -> pdv.label(new GenericTypeMatcher<JLabel>(JLabel.class) {
            @Override
            protected boolean isMatching(JLabel l) {
                return ("Total: R$ " + valor).equals(l.getText());
            }
        }) != null);
    }

    /** The text of the side preview in TelaPrincipal, which must be showing. */
    private String previa() {
        // The true flag limits the search to showing components; the lookup fails if none or
        // several text areas qualify.
        JTextArea area = robot.finder().findByType(principal.target(), JTextArea.class, true);
        return new JTextComponentFixture(robot, area).text();
    }
}
