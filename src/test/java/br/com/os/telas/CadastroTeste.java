/*
 * Drives Cadastro › Produtos, Cadastro › Usuários locais and the operator choice dialog through
 * the Swing UI and checks the database after each step. Each test opens the main window, sets the
 * shared tela field to the internal frame it opened, then types with campo and clicks with clicar.
 * Database checks use group_concat, so a whole table reads as one string, or null when no row
 * matches. The operator test runs the choice dialog twice: once with no operators, then with an
 * operator of level "comum".
 */
package br.com.os.telas;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.swing.data.TableCell.row;

import br.com.os.TesteBase;


import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.core.matcher.JButtonMatcher;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.fixture.JInternalFrameFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.assertj.swing.fixture.JTextComponentFixture;
import org.junit.Test;

/** Cadastro › Produtos, Cadastro › Usuários locais and the operator choice after login. */
public class CadastroTeste extends TesteBase {

    /**
     * Frame the current test works in; each test sets it before campo or clicar is used.
     */
    private JInternalFrameFixture tela;

    /** The text field placed right after the label with this text, emptied. */
    private JTextComponentFixture campo(String rotulo) {
        // Emptying first makes enterText replace the field's value instead of appending to text
        // left by an earlier step, such as the barcode typed again after a successful add.
        return campo(tela.target(), rotulo).deleteText();
    }

    private void clicar(String botao) {
        tela.button(JButtonMatcher.withText(botao)).click();
    }

    private static String produtos() throws Exception {
        // Rows join with ';' and fields with '|'. With no rows group_concat yields null, which is
        // what the removal step expects.
        return consultar("SELECT group_concat(codigobarras||'|'||nome||'|'||preco||'|'||estoque||'|'||precocusto, ';') FROM tbprodutos");
    }

    private static String operadores(String filtro) throws Exception {
        // The filter is pasted into the WHERE clause as SQL; "1" matches every row.
        return consultar("SELECT group_concat(nome||'|'||pin||'|'||nivel||'|'||ativo, ';') FROM tboperadores WHERE " + filtro);
    }

    @Test
    public void produtoAdicionadoRecusaCodigoRepetidoAlteradoERemovido() throws Exception {
        abrirPrincipal().menuItemWithPath("Cadastro", "Produtos").click();
        tela = quadro("Produtos");
        campo("Código de Barras:").enterText("7891000");
        campo("*Nome:").enterText("Cabo USB");
        // Comma decimals are typed: "5,25" and "12,50" are expected back as 5.25 and 12.5.
        campo("Preço de Custo:").enterText("5,25");
        campo("*Preço (venda):").enterText("12,50");
        campo("Estoque:").enterText("3");
        clicar("Adicionar");
        confirmarMensagem("Produto adicionado com sucesso");
        assertThat(produtos()).isEqualTo("7891000|Cabo USB|12.5|3|5.25");

        // Same barcode again: the add is refused and the stored row stays unchanged.
        campo("Código de Barras:").enterText("7891000");
        campo("*Nome:").enterText("Outro");
        campo("*Preço (venda):").enterText("1");
        clicar("Adicionar");
        confirmarMensagem("Já existe um produto");
        assertThat(produtos()).isEqualTo("7891000|Cabo USB|12.5|3|5.25");

        // Selecting the row loads it into the form. Preço de Custo is not retyped, so the changed
        // row still expects cost 5.25.
        tela.table().cell(row(0).column(0)).click();
        campo("*Nome:").enterText("Cabo USB-C");
        campo("*Preço (venda):").enterText("15");
        campo("Estoque:").enterText("7");
        clicar("Alterar");
        confirmarMensagem("Produto alterado com sucesso");
        assertThat(produtos()).isEqualTo("7891000|Cabo USB-C|15|7|5.25");

        tela.table().cell(row(0).column(0)).click();
        clicar("Remover");
        responder(dialogo("Tem certeza que deseja remover este produto?"), JOptionPaneFixture::yesButton);
        confirmarMensagem("Produto removido com sucesso");
        assertThat(produtos()).isNull();

        // A product without a barcode is changed without getting one.
        campo("*Nome:").enterText("Fita");
        campo("*Preço (venda):").enterText("2");
        clicar("Adicionar");
        confirmarMensagem("Produto adicionado com sucesso");
        tela.table().cell(row(0).column(0)).click();
        clicar("Alterar");
        confirmarMensagem("Produto alterado com sucesso");
        // The stored barcode must stay NULL after the change.
        assertThat(consultar("SELECT codigobarras FROM tbprodutos WHERE nome = 'Fita'")).isNull();
    }

    @Test
    public void usuarioLocalRecusaPinComLetraAdicionadoEAlterado() throws Exception {
        abrirPrincipal().menuItemWithPath("Cadastro", "Usuários locais").click();
        tela = quadro("Usuários locais");
        String pin = "*PIN (numérico, para entrar no PDV):";
        campo("*Nome:").enterText("Ana");
        // "12a4" is refused, so no operator named Ana may exist yet.
        campo(pin).enterText("12a4");
        clicar("Adicionar");
        confirmarMensagem("O PIN deve conter apenas números");
        assertThat(operadores("nome LIKE 'Ana%'")).isNull();

        campo(pin).enterText("1234");
        // The chosen level is stored as nivel "admin"; the new row is expected with ativo 1.
        tela.comboBox().selectItem("admin");
        clicar("Adicionar");
        confirmarMensagem("Usuário local adicionado com sucesso");
        assertThat(operadores("nome LIKE 'Ana%'")).isEqualTo("Ana|1234|admin|1");

        // Names are listed in order, so Ana comes before any operator of the other test.
        tela.table().cell(row(0).column(1)).requireValue("Ana").click();
        campo("*Nome:").enterText("Ana Paula");
        campo(pin).enterText("0987");
        tela.comboBox().selectItem("comum");
        clicar("Alterar");
        confirmarMensagem("Usuário local alterado com sucesso");
        assertThat(operadores("nome LIKE 'Ana%'")).isEqualTo("Ana Paula|0987|comum|1");
    }

    /**
     * Operator choice as Opções › Sair / Trocar usuário opens it: first the first access with no
     * operators, then the PIN of an operator of level "comum".
     */
    @Test
    public void primeiroAcessoCadastraAdministradorEPinSelecionaOperador() throws Exception {
        // With no operators the choice dialog opens as "Primeiro acesso".
        executar("DELETE FROM tboperadores");
        abrirPrincipal();
        // The three menus are turned off on the EDT first, so the later check proves that the new
        // admin turned them back on.
        GuiActionRunner.execute(() -> {
            TelaPrincipal.menRelVendas.setEnabled(false);
            TelaPrincipal.menRelResumo.setEnabled(false);
            TelaPrincipal.menCadOperadores.setEnabled(false);
        });
        // invokeLater keeps the modal dialog from blocking the test thread, which then finds it by
        // title.
        SwingUtilities.invokeLater(() -> TelaLogin.abrirSelecaoUsuarioLocal(true, LOGIN));
        JOptionPaneFixture d = dialogo("Primeiro acesso");
        // tipo matches the exact class, because JPasswordField extends JTextField and a plain type
        // lookup would match both fields.
        d.textBox(tipo(JTextField.class)).enterText("Carla");
        d.textBox(tipo(JPasswordField.class)).enterText("2468");
        responder(d, JOptionPaneFixture::okButton);
        confirmarMensagem("Operador administrador cadastrado com sucesso");
        assertThat(operadores("1")).isEqualTo("Carla|2468|admin|1");
        assertThat(TelaPrincipal.operadorAtual).isEqualTo("Carla");
        requerMenusFinanceiros(true);

        // Bruno is inserted straight into the table with level "comum".
        executar("INSERT INTO tboperadores(nome, pin, nivel) VALUES (?, ?, ?)", "Bruno", "1357", "comum");
        SwingUtilities.invokeLater(() -> TelaLogin.abrirSelecaoUsuarioLocal(true, LOGIN));
        d = dialogo("Quem está operando o sistema agora?");
        d.comboBox().requireSelection("Bruno");
        // Wrong PIN "1358": the operator stays Carla and the dialog is found again for the next
        // try.
        d.textBox().enterText("1358");
        responder(d, o -> o.button(JButtonMatcher.withText("Entrar")));
        confirmarMensagem("PIN incorreto");
        assertThat(TelaPrincipal.operadorAtual).isEqualTo("Carla");

        d = dialogo("Quem está operando o sistema agora?");
        d.textBox().enterText("1357");
        responder(d, o -> o.button(JButtonMatcher.withText("Entrar")));
        confirmarMensagem("Usuário Bruno confirmado. Acesso limitado");
        assertThat(TelaPrincipal.operadorAtual).isEqualTo("Bruno");
        // A "comum" operator gets the financial menus disabled.
        requerMenusFinanceiros(false);
    }

    /**
     * The three menu items that follow the operator level.
     */
    private void requerMenusFinanceiros(boolean ligados) {
        assertThat(principal.menuItemWithPath("Relatório", "Vendas").target().isEnabled()).isEqualTo(ligados);
        assertThat(principal.menuItemWithPath("Relatório", "Resumo financeiro").target().isEnabled()).isEqualTo(ligados);
        assertThat(principal.menuItemWithPath("Cadastro", "Usuários locais").target().isEnabled()).isEqualTo(ligados);
    }

    /**
     * Compares getClass() exactly, so subclasses of the given class do not match.
     */
    private static GenericTypeMatcher<JTextComponent> tipo(Class<?> classe) {
        return new GenericTypeMatcher<JTextComponent>(JTextComponent.class) {
            @Override
            protected boolean isMatching(JTextComponent c) {
                return c.getClass() == classe;
            }
        };
    }
}
