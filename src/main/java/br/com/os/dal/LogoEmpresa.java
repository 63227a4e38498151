package br.com.os.dal;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Localiza o logo da empresa ou, na falta dele, o logo padrão. */
public class LogoEmpresa {

    public static final String CAMINHO_BASE = new File(ModuloConexao.PASTA_BANCO_LOCAL, "logo_empresa").getPath();
    public static final String[] EXTENSOES = {".png", ".jpg", ".jpeg", ".gif"};
    private static final String LOGO_PADRAO_EXTRAIDO = new File(ModuloConexao.PASTA_BANCO_LOCAL, "logo_padrao.png").getPath();

    /**
     * A company logo is looked up by extension in EXTENSOES order, so a .png wins over a .jpg.
     */
    public static String caminhoAtual() {
        for (String ext : EXTENSOES) {
            File f = new File(CAMINHO_BASE + ext);
            if (f.exists()) return f.getAbsolutePath();
        }

        // Extrai a logo padrão do recurso caso ainda não exista em disco.
        File logoPadrao = new File(LOGO_PADRAO_EXTRAIDO);
        // The bundled default is copied to disk only once, giving callers a file path. Returns
        // null if the copy fails.
        if (!logoPadrao.exists()) {
            try (java.io.InputStream recurso = LogoEmpresa.class.getResourceAsStream("/br/com/os/icones/logo_gr.png")) {
                Files.copy(recurso, logoPadrao.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
                return null;
            }
        }
        return logoPadrao.getAbsolutePath();
    }
}
