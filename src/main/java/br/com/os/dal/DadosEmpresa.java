/*
 * Keeps company data in a UTF-8 properties file in the local database folder. carregar returns an
 * empty Properties when the file is missing or fails to load, with no defaults; salvar rewrites
 * the file with every given key, ignoring write errors.
 */
package br.com.os.dal;

import java.io.File;
import java.util.Properties;

public class DadosEmpresa {

    private static final String CAMINHO = new File(ModuloConexao.PASTA_BANCO_LOCAL, "dados_empresa.properties").getPath();

    public static Properties carregar() {
        Properties p = new Properties();
        File f = new File(CAMINHO);
        if (f.exists()) {
            try (java.io.InputStreamReader r = new java.io.InputStreamReader(new java.io.FileInputStream(f), "UTF-8")) {
                p.load(r);
            } catch (Exception e) {
            }
        }
        return p;
    }

    public static void salvar(Properties p) {
        File f = new File(CAMINHO);
        try (java.io.OutputStreamWriter w = new java.io.OutputStreamWriter(new java.io.FileOutputStream(f), "UTF-8")) {
            p.store(w, "Dados da empresa");
        } catch (Exception e) {
        }
    }
}
