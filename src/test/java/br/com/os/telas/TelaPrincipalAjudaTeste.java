package br.com.os.telas;

import br.com.os.TesteBase;

import java.nio.file.Files;


import org.assertj.swing.core.matcher.JLabelMatcher;
import org.junit.Test;

import stub.ServidorRemoto;

/** Ajuda › Minha assinatura and Ajuda › Verificar atualizações, with the server announcing the running version. */
public class TelaPrincipalAjudaTeste extends TesteBase {

    static {
        // Runs after TesteBase's block and before AtualizadorAplicativo reads prjos.update.url.
        try {
            // Port 0 lets the server pick a free port. The announced version equals the running
            // one, so the check reports nothing newer.
            System.setProperty("prjos.update.url", ServidorRemoto.iniciar(0, "1.0.13",
                    Files.write(Files.createTempFile("prjos-1.0.13", ".zip"), new byte[] {'P', 'K'}).toFile()).urlVersao());
        } catch (Exception e) {
            // A failure here fails the class before any test runs.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Test
    public void minhaAssinaturaSoAbreOPortalDepoisDePaga() {
        abrirPrincipal();
        principal.menuItemWithPath("Ajuda", "Minha assinatura").click();
        confirmarMensagem("Não foi possível abrir o gerenciamento da assinatura agora.");

        // Marks the session's current support token as paid, after which the portal opens.
        SERVIDOR.marcarPago(TelaPrincipal.suporteTokenAtual);
        principal.menuItemWithPath("Ajuda", "Minha assinatura").click();
        // Xvfb has no browser, so the program shows the portal's URL.
        confirmarMensagem("Acesse manualmente:\n" + SERVIDOR.urlApi() + "/billing/assinatura");
    }

    @Test
    public void verificarAtualizacoesNaVersaoMaisRecente() {
        abrirPrincipal();
        // The background check at start already shows the result on the side panel.
        esperar("versão em dia no painel", () -> principal.label(
                JLabelMatcher.withText("Sistema atualizado • versão 1.0.13")) != null);
        principal.menuItemWithPath("Ajuda", "Verificar atualizações (v1.0.13)").click();
        confirmarMensagem("Você já está na versão mais recente (1.0.13).");
    }
}
