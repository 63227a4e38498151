package br.com.os.dal;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;

/** Resolve artefatos de runtime relativos à pasta distribuída do produto. */
public final class CaminhosProjeto {

    private CaminhosProjeto() { }

    /**
     * Procura o relatório primeiro em "reports" no diretório de trabalho e, depois,
     * sobe até cinco níveis a partir da pasta da própria aplicação.
     */
    public static String relatorio(final String nome) throws FileNotFoundException {
        File viaCwd = new File("reports", nome);
        if (viaCwd.isFile()) {
            return viaCwd.getAbsolutePath();
        }

        try {
            URL origem = CaminhosProjeto.class.getProtectionDomain().getCodeSource().getLocation();
            File atual = new File(origem.toURI());
            // When running from a jar, the search starts in the jar's folder rather than at the
            // jar file itself.
            if (atual.isFile()) {
                atual = atual.getParentFile();
            }
            // Checks the start folder plus up to four ancestors, and stops early at the filesystem
            // root.
            for (int nivel = 0; atual != null && nivel < 5; nivel++, atual = atual.getParentFile()) {
                File candidato = new File(atual, "reports" + File.separator + nome);
                if (candidato.isFile()) {
                    return candidato.getAbsolutePath();
                }
            }
        } catch (Exception ignored) {
            // A mensagem final informa o caminho pedido para facilitar diagnóstico.
        }

        throw new FileNotFoundException("Relatório não encontrado: reports" + File.separator + nome);
    }
}
