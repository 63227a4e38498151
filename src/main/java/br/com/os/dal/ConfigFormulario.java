/*
 * Reads and writes the service-order form settings as a UTF-8 properties file in the local
 * database folder. carregar seeds modelo as 1 and observacoes as empty, values the file overrides
 * when it exists and loads; salvar replaces the whole file, and I/O errors in either method are
 * swallowed.
 */
package br.com.os.dal;

import java.io.File;
import java.util.Properties;

/** Config opções de formulário de OS. */
public class ConfigFormulario {

    private static final String CAMINHO = new File(ModuloConexao.PASTA_BANCO_LOCAL, "config_formulario.properties").getPath();

    public static Properties carregar() {
        Properties p = new Properties();
        p.setProperty("modelo", "1");
        p.setProperty("observacoes", "");
        File f = new File(CAMINHO);
        if (f.exists()) {
            try (java.io.InputStreamReader r = new java.io.InputStreamReader(new java.io.FileInputStream(f), "UTF-8")) {
                p.load(r);
            } catch (Exception e) {}
        }
        return p;
    }

    public static void salvar(Properties p) {
        File f = new File(CAMINHO);
        try (java.io.OutputStreamWriter w = new java.io.OutputStreamWriter(
                new java.io.FileOutputStream(f), "UTF-8")) {
            p.store(w, "Personalizacao do formulario da Os");
        } catch (Exception e) {}
    }
}
