/*
 * Checks the program's remote calls against a local stub server: opening and listing a support
 * ticket, the stub's reply reaching the user's messages, and the update check finding a newer
 * package. The static block writes a small package file and starts the stub with it, then points
 * the update property at the stub. The update check then reads that property, and its download is
 * compared byte for byte and by SHA-256 with the written file.
 */
package br.com.os.dal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.os.TesteBase;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;

import stub.ServidorRemoto;

/** API-level checks: a support ticket, and the update check against a server offering 1.0.14. */
public class ServicosRemotosTeste extends TesteBase {

    /**
     * Temporary zip holding the text "pacote 1.0.14"; the stub serves it, and the update test
     * hashes and compares it with what it downloads.
     */
    private static final Path PACOTE;

    static {
        // Runs after TesteBase's block and before AtualizadorAplicativo reads prjos.update.url.
        try {
            PACOTE = Files.write(Files.createTempFile("prjos-1.0.14", ".zip"), "pacote 1.0.14".getBytes());
            // The stub offers version 1.0.14 with this package, and its version URL becomes the
            // update address the updater reads.
            System.setProperty("prjos.update.url", ServidorRemoto.iniciar(0, "1.0.14", PACOTE.toFile()).urlVersao());
        } catch (Exception e) {
            // A static block cannot throw checked exceptions, so a failed setup stops the class
            // from loading and no test in it runs.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Test
    public void chamadoAbertoEListadoComAResposta() {
        String token = ServidorRemoto.tokenSuporte(LOGIN);
        assertTrue(ModuloConexao.abrirChamado(token, "Dúvida", "Cupom não imprime", "A impressora não responde."));

        List<ModuloConexao.Chamado> chamados = ModuloConexao.listarChamados(token);
        assertEquals(1, chamados.size());
        assertEquals("Cupom não imprime", chamados.get(0).assunto);
        assertEquals("aberto", chamados.get(0).status);
        // Tickets are listed per token, so another login's token sees none of them.
        assertTrue(ModuloConexao.listarChamados(ServidorRemoto.tokenSuporte("outra@loja.com")).isEmpty());

        // The ticket id comes back as a string, while the stub's reply call takes an int.
        SERVIDOR.responderChamado(Integer.parseInt(chamados.get(0).id), "Reinstale o driver.");
        List<ModuloConexao.Mensagem> mensagens = ModuloConexao.listarMensagens(token);
        // The newest message is taken as the support reply.
        ModuloConexao.Mensagem resposta = mensagens.get(mensagens.size() - 1);
        assertEquals(chamados.get(0).id, resposta.ticketId);
        assertEquals("suporte", resposta.remetente);
        assertEquals("Reinstale o driver.", resposta.texto);
        assertEquals("respondido", ModuloConexao.listarChamados(token).get(0).status);
    }

    @Test
    public void verificarEncontraAVersaoMaisNovaComOPacote() throws Exception {
        AtualizadorAplicativo.Status status = AtualizadorAplicativo.verificar();
        assertTrue(status.disponivel);
        assertEquals("1.0.14", status.versao);
        byte[] pacote = Files.readAllBytes(PACOTE);
        // HexFormat.of() gives lowercase hex, so the status hash must be lowercase to match.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(pacote)), status.sha256);
        try (InputStream baixado = new URL(status.urlPacote).openStream()) {
            assertArrayEquals(pacote, baixado.readAllBytes());
        }
    }
}
