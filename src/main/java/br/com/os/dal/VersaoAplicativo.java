package br.com.os.dal;

/**
 * Versão atual do aplicativo.
 */
public final class VersaoAplicativo {

    /**
     * Shown to users and compared with the update server's version; keep it in sync with any
     * packaging metadata.
     */
    public static final String ATUAL = "1.0.13";

    private VersaoAplicativo() {
    }
}
