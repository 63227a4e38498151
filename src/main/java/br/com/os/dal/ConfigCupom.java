/*
 * Loads and saves the receipt settings as a UTF-8 properties file in the local database folder.
 * carregar starts from a default rodape value that the file overrides, and returns just that
 * default if the file is absent or unreadable; salvar overwrites the file with the given
 * properties and ignores write errors.
 */
package br.com.os.dal;

import java.io.File;
import java.util.Properties;

public class ConfigCupom {

    private static final String CAMINHO = new File(ModuloConexao.PASTA_BANCO_LOCAL, "config_cupom.properties").getPath();
    private static final String RODAPE_PADRAO = "Obrigado pela preferência! Volte sempre.";

    public static Properties carregar() {
        Properties p = new Properties();
        p.setProperty("rodape", RODAPE_PADRAO);
        File f = new File(CAMINHO);
        if (f.exists()) {
            try (java.io.InputStreamReader isr = new java.io.InputStreamReader(new java.io.FileInputStream(f), "UTF-8")) {
                p.load(isr);
            } catch (Exception e) {
            }
        }
        return p;
    }

    public static void salvar(Properties p) {
        File f = new File(CAMINHO);
        try (java.io.OutputStreamWriter osw = new java.io.OutputStreamWriter(new java.io.FileOutputStream(f), "UTF-8")) {
            p.store(osw, "Personalizacao do cupom do Pdv");
        } catch (Exception e) {
        }
    }
}
