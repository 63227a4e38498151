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

public class TelaOperadoresTeste extends TesteBase {

    private JInternalFrameFixture tela;

    /** The text field placed right after the label with this text. */
    private JTextComponentFixture campo(String rotulo) {
        JLabel l = robot.finder().find(tela.target(), JLabelMatcher.withText(rotulo));
        Container pai = l.getParent();
        int i = Arrays.asList(pai.getComponents()).indexOf(l);
        return new JTextComponentFixture(robot, (JTextComponent) pai.getComponent(i + 1)).click().deleteText();
    }

    private static String operadores() throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection c = banco(); ResultSet rs = c.createStatement().executeQuery(
                "SELECT nome, pin, nivel, ativo FROM tboperadores ORDER BY idoperador")) {
            while (rs.next()) {
                sb.append(rs.getString(1)).append('|').append(rs.getString(2)).append('|')
                        .append(rs.getString(3)).append('|').append(rs.getInt(4)).append(';');
            }
        }
        return sb.toString();
    }

    @Test
    public void recusaPinComLetraAdicionaEAltera() throws Exception {
        abrirPrincipal().menuItemWithPath("Cadastro", "Usuários locais").click();
        tela = quadro("Usuários locais");

        campo("*Nome:").enterText("Ana");
        campo("*PIN (numérico, para entrar no PDV):").enterText("12a4");
        tela.button(JButtonMatcher.withText("Adicionar")).click();
        confirmarMensagem("O PIN deve conter apenas números");
        assertThat(operadores()).isEmpty();

        campo("*PIN (numérico, para entrar no PDV):").enterText("1234");
        tela.comboBox().selectItem("admin");
        tela.button(JButtonMatcher.withText("Adicionar")).click();
        confirmarMensagem("Usuário local adicionado com sucesso");
        assertThat(operadores()).isEqualTo("Ana|1234|admin|1;");

        tela.table().cell(row(0).column(1)).click();
        campo("*Nome:").enterText("Ana Paula");
        campo("*PIN (numérico, para entrar no PDV):").enterText("0987");
        tela.comboBox().selectItem("comum");
        tela.button(JButtonMatcher.withText("Alterar")).click();
        confirmarMensagem("Usuário local alterado com sucesso");
        assertThat(operadores()).isEqualTo("Ana Paula|0987|comum|1;");
    }
}
