package br.com.os.telas;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.os.TesteBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.core.matcher.JButtonMatcher;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.junit.Test;

/** Operator choice after login, as Opções › Sair / Trocar usuário opens it. */
public class SelecaoOperadorTeste extends TesteBase {

    private void abrirSelecao() {
        SwingUtilities.invokeLater(() -> TelaLogin.abrirSelecaoUsuarioLocal(true, LOGIN));
    }

    private void requerMenusFinanceiros(boolean ligados) {
        assertThat(principal.menuItemWithPath("Relatório", "Vendas").target().isEnabled()).isEqualTo(ligados);
        assertThat(principal.menuItemWithPath("Relatório", "Resumo financeiro").target().isEnabled()).isEqualTo(ligados);
        assertThat(principal.menuItemWithPath("Cadastro", "Usuários locais").target().isEnabled()).isEqualTo(ligados);
    }

    private static void executar(String sql, String... valores) throws Exception {
        try (Connection c = banco(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < valores.length; i++) {
                ps.setString(i + 1, valores[i]);
            }
            ps.executeUpdate();
        }
    }

    @Test
    public void primeiroAcessoCadastraOperadorAdministrador() throws Exception {
        executar("DELETE FROM tboperadores");
        abrirPrincipal();
        GuiActionRunner.execute(() -> {
            TelaPrincipal.menRelVendas.setEnabled(false);
            TelaPrincipal.menRelResumo.setEnabled(false);
            TelaPrincipal.menCadOperadores.setEnabled(false);
        });
        abrirSelecao();
        JOptionPaneFixture d = dialogo().requireTitle("Primeiro acesso");
        d.textBox(tipo(JTextField.class)).click().enterText("Carla");
        d.textBox(tipo(JPasswordField.class)).click().enterText("2468");
        d.okButton().click();
        confirmarMensagem("Operador administrador cadastrado com sucesso");

        try (Connection c = banco(); ResultSet rs = c.createStatement().executeQuery(
                "SELECT nome || '|' || pin || '|' || nivel || '|' || ativo FROM tboperadores")) {
            assertThat(rs.next()).isTrue();
            assertThat(rs.getString(1)).isEqualTo("Carla|2468|admin|1");
            assertThat(rs.next()).isFalse();
        }
        assertThat(TelaPrincipal.operadorAtual).isEqualTo("Carla");
        requerMenusFinanceiros(true);
    }

    @Test
    public void pinErradoRecusadoEPinCertoSelecionaOperador() throws Exception {
        executar("INSERT INTO tboperadores(nome, pin, ativo, nivel) VALUES (?,?,1,?)", "Bruno", "1357", "comum");
        abrirPrincipal();
        abrirSelecao();
        JOptionPaneFixture d = dialogo().requireTitle("Quem está operando o sistema agora?");
        d.comboBox().selectItem("Bruno");
        d.textBox().click().enterText("1358");
        d.button(JButtonMatcher.withText("Entrar")).click();
        confirmarMensagem("PIN incorreto");
        assertThat(TelaPrincipal.operadorAtual).isEqualTo("Administrador");

        d = dialogo().requireTitle("Quem está operando o sistema agora?");
        d.comboBox().requireSelection("Bruno");
        d.textBox().click().enterText("1357");
        d.button(JButtonMatcher.withText("Entrar")).click();
        confirmarMensagem("Usuário Bruno confirmado. Acesso limitado");
        assertThat(TelaPrincipal.operadorAtual).isEqualTo("Bruno");
        requerMenusFinanceiros(false);
    }

    private static GenericTypeMatcher<JTextComponent> tipo(Class<?> classe) {
        return new GenericTypeMatcher<JTextComponent>(JTextComponent.class) {
            @Override
            protected boolean isMatching(JTextComponent c) {
                return c.getClass() == classe;
            }
        };
    }
}
