/*
 * Checks a remote endpoint for a newer version and, on request, downloads, verifies and installs
 * it through an external script. verificar fetches a small JSON document, pulls out version,
 * package URL, SHA-256 and notes with a regex, and compares the version with
 * VersaoAplicativo.ATUAL to build a Status. prepararAtualizacao takes that Status, downloads the
 * zip into a .updates folder beside the jar, checks its hash, then writes and launches a platform
 * script that unzips over the install folder and relaunches the application. All data between the
 * two steps travels in Status; the class keeps no other state besides the endpoint address.
 */
package br.com.os.dal;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AtualizadorAplicativo {

    /**
     * Read once at class load; the system property prjos.update.url overrides the built-in
     * address.
     */
    private static final String URL_VERSAO = System.getProperty("prjos.update.url",
            "https://api.atualizacoes.example/projos/version");

    /**
     * Immutable result of verificar, the only place instances are built: on failure disponivel is
     * false, erro holds a message and the other fields are null; on success erro is null and
     * versao, urlPacote and sha256 are non-null.
     */
    public static final class Status {
        public final boolean disponivel;
        public final String versao;
        public final String urlPacote;
        public final String sha256;
        public final String novidades;
        public final String erro;

        private Status(final boolean disponivel, final String versao, final String urlPacote,
                final String sha256, final String novidades, final String erro) {
            this.disponivel = disponivel;
            this.versao = versao;
            this.urlPacote = urlPacote;
            this.sha256 = sha256;
            this.novidades = novidades;
            this.erro = erro;
        }
    }

    private AtualizadorAplicativo() { }

    /**
     * Never throws: a non-200 reply, a missing field or any exception becomes a Status with an
     * error message, and the finally block closes the connection on every path.
     */
    public static Status verificar() {
        HttpURLConnection conexao = null;
        try {
            conexao = (HttpURLConnection) new URL(URL_VERSAO).openConnection();
            conexao.setConnectTimeout(8000);
            conexao.setReadTimeout(8000);
            conexao.setRequestProperty("Accept", "application/json");
            if (conexao.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new Status(false, null, null, null, null,
                        "Não foi possível consultar atualizações agora.");
            }

            String json = ler(conexao);
            String versao = valor(json, "version");
            String url = valor(json, "package_url");
            String sha256 = valor(json, "sha256");
            String novidades = valor(json, "notes");
            // notes is optional; the other three are required because prepararAtualizacao needs
            // them to name, fetch and check the package.
            if (versao == null || url == null || sha256 == null) {
                return new Status(false, null, null, null, null, "Resposta de atualização inválida.");
            }
            // Only a strictly greater remote version counts, so an equal or older one reports
            // nothing available.
            boolean disponivel = comparar(versao, VersaoAplicativo.ATUAL) > 0;
            return new Status(disponivel, versao, url, sha256, novidades, null);
        } catch (Exception e) {
            return new Status(false, null, null, null, null,
                    "Sem conexão para consultar atualizações.");
        } finally {
            if (conexao != null) {
                conexao.disconnect();
            }
        }
    }

    /**
     * Expects a Status from verificar with disponivel true. The steps run in order and any failure
     * throws before the script starts, so nothing is installed unless the package downloaded fully
     * and its hash matched.
     */
    public static void prepararAtualizacao(final Status status) throws Exception {
        if (status == null || !status.disponivel) {
            throw new IOException("Nenhuma atualização disponível.");
        }
        File pastaApp = pastaDaDistribuicao();
        if (pastaApp == null) {
            throw new IOException("Atualização automática disponível apenas na pasta distribuída do sistema.");
        }

        File pasta = new File(pastaApp, ".updates");
        if (!pasta.isDirectory() && !pasta.mkdirs()) {
            throw new IOException("Não foi possível criar a pasta de atualização.");
        }
        // The version is sanitised first so it cannot put path separators into the file name.
        File pacote = new File(pasta, "prjos-" + nomeDeArquivo(status.versao) + ".zip");
        baixar(status.urlPacote, pacote);
        // sha256 returns lowercase hex, so the comparison ignores case to accept an uppercase hash
        // from the server; a mismatched file is deleted so it is not reused.
        if (!sha256(pacote).equalsIgnoreCase(status.sha256)) {
            pacote.delete();
            throw new IOException("A verificação de segurança do pacote falhou.");
        }
        criarInicializador(pastaApp, pacote);
    }

    /**
     * Every character other than letters, digits, dot, underscore and hyphen becomes an
     * underscore, e.g. "1.2.0 beta/1" becomes "1.2.0_beta_1".
     */
    private static String nomeDeArquivo(final String versao) {
        return versao.replaceAll("[^0-9A-Za-z._-]", "_");
    }

    /**
     * Returns the folder only when the class was loaded from a file named prjos.jar whose folder
     * also holds a lib directory; running from a class directory, or any lookup error, yields
     * null, which blocks automatic updates.
     */
    private static File pastaDaDistribuicao() {
        try {
            File arquivo = new File(AtualizadorAplicativo.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            if (!arquivo.isFile() || !arquivo.getName().equalsIgnoreCase("prjos.jar")) {
                return null;
            }
            File pasta = arquivo.getParentFile();
            return new File(pasta, "lib").isDirectory() ? pasta : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Streams into a sibling .download file and renames it only after the copy ends, so destino
     * never holds a partial package; an older package with the same name is deleted first because
     * renameTo may not overwrite.
     */
    private static void baixar(final String endereco, final File destino) throws Exception {
        HttpURLConnection conexao = (HttpURLConnection) new URL(endereco).openConnection();
        conexao.setConnectTimeout(15000);
        conexao.setReadTimeout(60000);
        conexao.setRequestProperty("Accept", "application/zip");
        if (conexao.getResponseCode() != HttpURLConnection.HTTP_OK) {
            conexao.disconnect();
            throw new IOException("Não foi possível baixar a atualização.");
        }
        File temporario = new File(destino.getParentFile(), destino.getName() + ".download");
        try (BufferedInputStream entrada = new BufferedInputStream(conexao.getInputStream());
             FileOutputStream saida = new FileOutputStream(temporario)) {
            byte[] buffer = new byte[8192];
            int lidos;
            while ((lidos = entrada.read(buffer)) >= 0) {
                saida.write(buffer, 0, lidos);
            }
        } finally {
            conexao.disconnect();
        }
        if (destino.exists() && !destino.delete()) {
            throw new IOException("Não foi possível substituir o pacote anterior.");
        }
        if (!temporario.renameTo(destino)) {
            throw new IOException("Não foi possível concluir o download.");
        }
    }

    /**
     * Reads the file in 8 KB chunks and renders the 32-byte digest as 64 lowercase hex digits, two
     * per byte via %02x.
     */
    private static String sha256(final File arquivo) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream entrada = new FileInputStream(arquivo)) {
            byte[] buffer = new byte[8192];
            int lidos;
            while ((lidos = entrada.read(buffer)) >= 0) {
                digest.update(buffer, 0, lidos);
            }
        }
        StringBuilder hash = new StringBuilder();
        for (byte b : digest.digest()) {
            hash.append(String.format("%02x", b));
        }
        return hash.toString();
    }

    /**
     * Writes a script into the application folder and starts it without waiting. The script
     * pauses, tries extraction up to five times with two-second gaps, logs each step to
     * aplicar-atualizacao.log in .updates, deletes the package only after a successful extraction,
     * relaunches the application and finally deletes itself.
     */
    private static void criarInicializador(final File pastaAplicativo, final File pacote) throws Exception {
        // Any os.name containing "win" selects the batch script; every other system gets the POSIX
        // shell script.
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        File script = new File(pastaAplicativo, windows ? "aplicar-atualizacao.bat" : "aplicar-atualizacao.sh");
        File registro = new File(pacote.getParentFile(), "aplicar-atualizacao.log");

        String conteudo;
        if (windows) {
            File raiz = pastaAplicativo.getParentFile();
            // The executable to relaunch is looked up one level above the application folder; if
            // it is absent the script only logs an error.
            File executavel = new File(raiz, "RJD Sistemas.exe");
            // The file is written in UTF-8, so the console is switched to that code page before
            // any path is read.
            conteudo = "@echo off\r\n"
                    + "chcp 65001 >nul\r\n"
                    + "setlocal\r\n"
                    + "set \"LOG=" + registro.getAbsolutePath() + "\"\r\n"
                    + "echo [%date% %time%] Iniciando atualizacao > \"%LOG%\"\r\n"
                    + "timeout /t 5 /nobreak >nul\r\n"
                    + "set TENTATIVAS=0\r\n"
                    + ":extrair\r\n"
                    + "set /a TENTATIVAS+=1\r\n"
                    + "echo [%date% %time%] Tentativa %TENTATIVAS% de extracao >> \"%LOG%\"\r\n"
                    + "powershell -NoProfile -ExecutionPolicy Bypass -Command \"Expand-Archive -LiteralPath '"
                    + escaparPowerShell(pacote) + "' -DestinationPath '"
                    + escaparPowerShell(pastaAplicativo) + "' -Force -ErrorAction Stop\" >> \"%LOG%\" 2>&1\r\n"
                    + "if errorlevel 1 (\r\n"
                    + "  if %TENTATIVAS% lss 5 (\r\n"
                    + "    timeout /t 2 /nobreak >nul\r\n"
                    + "    goto extrair\r\n"
                    + "  )\r\n"
                    + "  echo [%date% %time%] ERRO: extracao falhou apos %TENTATIVAS% tentativas. >> \"%LOG%\"\r\n"
                    + "  goto reabrir\r\n"
                    + ")\r\n"
                    + "echo [%date% %time%] Extracao concluida. >> \"%LOG%\"\r\n"
                    + "del /q \"" + pacote.getAbsolutePath() + "\"\r\n"
                    + ":reabrir\r\n"
                    + "if exist \"" + executavel.getAbsolutePath() + "\" (\r\n"
                    + "  echo [%date% %time%] Reabrindo " + executavel.getName() + " >> \"%LOG%\"\r\n"
                    + "  start \"\" \"" + executavel.getAbsolutePath() + "\"\r\n"
                    + ") else (\r\n"
                    + "  echo [%date% %time%] ERRO: nao encontrado \"" + executavel.getAbsolutePath() + "\" >> \"%LOG%\"\r\n"
                    + ")\r\n"
                    + "del \"%~f0\"\r\n";
        } else {
            // Two levels above the application folder is the directory reopened with open -n; the
            // script checks that it exists before doing so.
            File raizAplicativo = pastaAplicativo.getParentFile().getParentFile();
            conteudo = "#!/bin/sh\n"
                    + "LOG='" + escaparShell(registro) + "'\n"
                    + "echo \"$(date) Iniciando atualizacao\" > \"$LOG\"\n"
                    + "sleep 3\n"
                    + "TENTATIVAS=0\n"
                    + "while [ \"$TENTATIVAS\" -lt 5 ]; do\n"
                    + "  TENTATIVAS=$((TENTATIVAS + 1))\n"
                    + "  echo \"$(date) Tentativa $TENTATIVAS de extracao\" >> \"$LOG\"\n"
                    + "  if unzip -o '" + escaparShell(pacote) + "' -d '"
                    + escaparShell(pastaAplicativo) + "' >> \"$LOG\" 2>&1; then\n"
                    + "    echo \"$(date) Extracao concluida\" >> \"$LOG\"\n"
                    + "    rm -f '" + escaparShell(pacote) + "'\n"
                    + "    break\n"
                    + "  fi\n"
                    + "  sleep 2\n"
                    + "done\n"
                    + "if [ -d '" + escaparShell(raizAplicativo) + "' ]; then\n"
                    + "  echo \"$(date) Reabrindo " + raizAplicativo.getName() + "\" >> \"$LOG\"\n"
                    + "  open -n '" + escaparShell(raizAplicativo) + "'\n"
                    + "else\n"
                    + "  echo \"$(date) ERRO: nao encontrado '" + raizAplicativo.getAbsolutePath() + "'\" >> \"$LOG\"\n"
                    + "fi\n"
                    + "rm -- \"$0\"\n";
        }

        // Encoded as UTF-8 to match the chcp 65001 line in the Windows script.
        try (FileOutputStream saida = new FileOutputStream(script)) {
            saida.write(conteudo.getBytes(StandardCharsets.UTF_8));
        }
        if (!windows) {
            script.setExecutable(true);
        }
        // start() returns at once; this method neither waits for the script nor reads its output,
        // which goes only to the log file.
        new ProcessBuilder(windows
                ? new String[] { "cmd", "/c", script.getAbsolutePath() }
                : new String[] { "sh", script.getAbsolutePath() }).start();
    }

    /**
     * Lines are joined without separators, which is enough for the lookup in valor because line
     * breaks in JSON only appear as whitespace between tokens.
     */
    private static String ler(final HttpURLConnection conexao) throws IOException {
        StringBuilder texto = new StringBuilder();
        try (BufferedReader leitor = new BufferedReader(
                new InputStreamReader(conexao.getInputStream(), StandardCharsets.UTF_8))) {
            String linha;
            while ((linha = leitor.readLine()) != null) {
                texto.append(linha);
            }
        }
        return texto.toString();
    }

    /**
     * Returns the first string value for the key anywhere in the text, unescaping only \" and \\;
     * a numeric or absent value gives null. Example: {"version":"1.4.2"} with campo "version"
     * gives 1.4.2.
     */
    private static String valor(final String json, final String campo) {
        Pattern p = Pattern.compile("\\\"" + Pattern.quote(campo)
                + "\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"])*)\\\"");
        Matcher m = p.matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    /**
     * Compares dot-separated parts numerically, treating missing parts of the shorter version as
     * 0: "1.10" against "1.9" gives 1 because 10 > 9, and "2.0" against "2" gives 0.
     */
    private static int comparar(final String a, final String b) {
        String[] aa = a.split("\\."), bb = b.split("\\.");
        for (int i = 0; i < Math.max(aa.length, bb.length); i++) {
            int x = i < aa.length ? numero(aa[i]) : 0;
            int y = i < bb.length ? numero(bb[i]) : 0;
            if (x != y) {
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * Keeps only the digits, so "3-beta" is 3; a part with no digits, or more than an int can
     * hold, is 0.
     */
    private static int numero(final String valor) {
        try {
            return Integer.parseInt(valor.replaceAll("[^0-9]", ""));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /** Duplica aspas simples para uso do caminho num literal entre aspas simples do PowerShell. */
    private static String escaparPowerShell(final File arquivo) {
        return arquivo.getAbsolutePath().replace("'", "''");
    }

    /**
     * Closes the single-quoted string, adds a double-quoted quote and reopens it: /a'b becomes
     * /a'"'"'b inside the script's quotes.
     */
    private static String escaparShell(final File arquivo) {
        return arquivo.getAbsolutePath().replace("'", "'\"'\"'");
    }

}
