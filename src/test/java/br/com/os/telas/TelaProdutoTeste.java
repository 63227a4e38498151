package br.com.os.telas;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.swing.data.TableCell.row;

import br.com.os.TesteBase;

import java.awt.Container;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.assertj.swing.core.matcher.JButtonMatcher;
import org.assertj.swing.core.matcher.JLabelMatcher;
import org.assertj.swing.fixture.JInternalFrameFixture;
import org.assertj.swing.fixture.JTextComponentFixture;
import org.junit.Test;

public class TelaProdutoTeste extends TesteBase {

    private JInternalFrameFixture tela;

    /** The text field placed right after the label with this text. */
    private JTextComponentFixture campo(String rotulo) {
        JLabel l = robot.finder().find(tela.target(), JLabelMatcher.withText(rotulo));
        Container pai = l.getParent();
        int i = Arrays.asList(pai.getComponents()).indexOf(l);
        return new JTextComponentFixture(robot, (JTextComponent) pai.getComponent(i + 1)).click().deleteText();
    }

    private void clicar(String botao) {
        tela.button(JButtonMatcher.withText(botao)).click();
    }

    private static String produtos() throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection c = banco(); ResultSet rs = c.createStatement().executeQuery(
                "SELECT codigobarras, nome, preco, estoque, precocusto FROM tbprodutos ORDER BY idproduto")) {
            while (rs.next()) {
                sb.append(rs.getString(1)).append('|').append(rs.getString(2)).append('|').append(rs.getDouble(3))
                        .append('|').append(rs.getInt(4)).append('|').append(rs.getDouble(5)).append(';');
            }
        }
        return sb.toString();
    }

    @Test
    public void adicionaRecusaCodigoRepetidoAlteraERemove() throws Exception {
        abrirPrincipal().menuItemWithPath("Cadastro", "Produtos").click();
        tela = quadro("Produtos");

        campo("Código de Barras:").enterText("7891000");
        campo("*Nome:").enterText("Cabo USB");
        campo("Preço de Custo:").enterText("5,25");
        campo("*Preço (venda):").enterText("12,50");
        campo("Estoque:").enterText("3");
        clicar("Adicionar");
        confirmarMensagem("Produto adicionado com sucesso");
        assertThat(produtos()).isEqualTo("7891000|Cabo USB|12.5|3|5.25;");

        campo("Código de Barras:").enterText("7891000");
        campo("*Nome:").enterText("Outro");
        campo("*Preço (venda):").enterText("1");
        clicar("Adicionar");
        confirmarMensagem("Já existe um produto");
        assertThat(produtos()).isEqualTo("7891000|Cabo USB|12.5|3|5.25;");

        tela.table().cell(row(0).column(0)).click();
        campo("*Nome:").enterText("Cabo USB-C");
        campo("*Preço (venda):").enterText("15");
        campo("Estoque:").enterText("7");
        clicar("Alterar");
        confirmarMensagem("Produto alterado com sucesso");
        assertThat(produtos()).isEqualTo("7891000|Cabo USB-C|15.0|7|5.25;");

        tela.table().cell(row(0).column(0)).click();
        clicar("Remover");
        dialogo().requireMessage("Tem certeza que deseja remover este produto?").yesButton().click();
        confirmarMensagem("Produto removido com sucesso");
        assertThat(produtos()).isEmpty();
        tela.table().requireRowCount(0);
    }
}
