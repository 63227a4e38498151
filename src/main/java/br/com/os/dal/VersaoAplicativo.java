package br.com.os.dal;

/**
 * Versão atual do aplicativo.
 */
public final class VersaoAplicativo {

    /**
     * Keep this in sync with the version shown to users and any packaging metadata.
     */
    public static final String ATUAL = "1.0.13";

    private VersaoAplicativo() {
    }
}
