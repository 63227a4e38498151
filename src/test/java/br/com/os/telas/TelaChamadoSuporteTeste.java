/*
 * Drives the support-ticket frame, opened from the main window's Ajuda menu, and checks its two
 * tables and its use of the network. The field `tela` holds the frame fixture that every helper
 * reads, so abrirTela must run before enviar or tabela. enviar types into the frame's only text
 * field and text area and clicks Abrir chamado, and tabela tells the two tables apart by their
 * first column header: "Número" for tickets and "Chamado" for messages. The second test installs a
 * recording ProxySelector, so it can show that refused input opens no connection.
 */
package br.com.os.telas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.os.TesteBase;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.core.matcher.JButtonMatcher;
import org.assertj.swing.fixture.JInternalFrameFixture;
import org.junit.Test;

public class TelaChamadoSuporteTeste extends TesteBase {

    /**
     * Reassigned when the frame is closed and reopened, so the helpers always act on the current
     * frame.
     */
    private JInternalFrameFixture tela;

    /** Two tickets opened here are listed, a support reply to one shows among the messages, and both load on reopening. */
    @Test
    public void chamadosAbertosAparecemComARespostaDoSuporte() {
        abrirTela();
        enviar("Impressora parada", "O cupom sai em branco");
        confirmarMensagem("Chamado aberto com sucesso");
        // Both inputs must be emptied after a successful send; otherwise the next enterText would
        // add to the old text.
        tela.textBox(tipo(JTextField.class)).requireEmpty();
        tela.textBox(tipo(JTextArea.class)).requireEmpty();
        enviar("Segunda via do boleto", "Preciso da segunda via");
        confirmarMensagem("Chamado aberto com sucesso");
        // Rows come in screen order: column 0 holds the ticket number, column 1 the subject and
        // column 2 the status checked below.
        String[][] chamados = tabela("Número");
        assertEquals(2, chamados.length);
        assertEquals("Impressora parada", chamados[0][1]);
        assertEquals("Segunda via do boleto", chamados[1][1]);

        // The reply goes to the second ticket by the number the screen showed, and the frame sees
        // it only after Atualizar listas.
        SERVIDOR.responderChamado(Integer.parseInt(chamados[1][0]), "Enviada por e-mail");
        tela.button(JButtonMatcher.withText("Atualizar listas")).click();
        // Polled because the refreshed table appears later; the matching message row must carry
        // that ticket number, author "suporte" and the reply text.
        esperar("resposta do suporte no painel", () -> Arrays.stream(tabela("Chamado")).anyMatch(m -> m[0].equals(chamados[1][0])
                && m[1].equals("suporte") && m[2].equals("Enviada por e-mail")));
        // Only the replied ticket, row 1, is expected to have switched to "respondido".
        assertEquals("respondido", tabela("Número")[1][2]);

        tela.close();
        // The menu builds a new frame, so these counts come from a fresh load: 2 tickets and 3
        // messages, which are the two openings plus the reply.
        principal.menuItemWithPath("Ajuda", "Abrir chamado de suporte").click();
        tela = quadro("Chamados de suporte");
        assertEquals(2, tabela("Número").length);
        assertEquals(3, tabela("Chamado").length);
    }

    /** A blank assunto or mensagem is refused before any request; without a token the send fails. */
    @Test
    public void recusaCamposVaziosSemChamarOServidorEFalhaSemToken() {
        abrirTela();
        // Copy-on-write list, because select can be called on a different thread from the one that
        // reads the list here.
        List<URI> pedidos = new CopyOnWriteArrayList<>();
        // Each URL connection that consults the default selector is recorded and then goes direct,
        // so an empty list means no request was made.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                pedidos.add(uri);
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        // Blank spaces count as an empty subject.
        enviar("   ", "Sem assunto");
        confirmarMensagem("Preencha Assunto e Mensagem");
        // The text area still holds "Sem assunto". The text field keeps its three spaces, which
        // will give a non-blank subject once "Sem mensagem" is typed after them.
        tela.textBox(tipo(JTextArea.class)).deleteText();
        enviar("Sem mensagem", "");
        confirmarMensagem("Preencha Assunto e Mensagem");
        assertTrue(pedidos.isEmpty());
        tela.button(JButtonMatcher.withText("Atualizar listas")).click();
        // This shows that the recorder sees requests at all, which is what gives the empty-list
        // check above its meaning.
        esperar("pedidos registrados ao atualizar", () -> !pedidos.isEmpty());

        // enviar types nothing into the subject, which still reads "   Sem mensagem", so
        // validation passes and only the empty token can make this send fail.
        TelaPrincipal.suporteTokenAtual = "";
        enviar("", "Com mensagem");
        confirmarMensagem("Não foi possível abrir o chamado");
    }

    private void abrirTela() {
        abrirPrincipal().menuItemWithPath("Ajuda", "Abrir chamado de suporte").click();
        tela = quadro("Chamados de suporte");
    }

    private void enviar(String assunto, String mensagem) {
        tela.textBox(tipo(JTextField.class)).enterText(assunto);
        tela.textBox(tipo(JTextArea.class)).enterText(mensagem);
        tela.button(JButtonMatcher.withText("Abrir chamado")).click();
    }

    /**
     * Picks the table whose first header equals the argument and returns all its cells as strings,
     * row by row.
     */
    private String[][] tabela(String primeiraColuna) {
        return tela.table(new GenericTypeMatcher<JTable>(JTable.class) {
            @Override
            protected boolean isMatching(JTable t) {
                return t.getColumnName(0).equals(primeiraColuna);
            }
        }).contents();
    }

    /**
     * Accepts any component of the class, so a lookup works only while the frame has a single
     * match; AssertJ Swing fails a lookup that finds several.
     */
    private static <T extends java.awt.Component> GenericTypeMatcher<T> tipo(Class<T> classe) {
        return new GenericTypeMatcher<T>(classe) {
            @Override
            protected boolean isMatching(T c) {
                return true;
            }
        };
    }
}
