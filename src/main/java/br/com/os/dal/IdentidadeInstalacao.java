package br.com.os.dal;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.UUID;

/** Identifica esta instalação e este computador para a validação da licença. */
public final class IdentidadeInstalacao {

    private static final String CAMINHO = "C:\\Users\\usuario\\OneDrive\\java\\prjos\\db\\instalacao.properties";

    private IdentidadeInstalacao() { }

    /**
     * A random UUID made on first use and kept in the settings file. Hex digits and dashes only,
     * so it needs no JSON escaping.
     */
    public static synchronized String id() {
        // Synchronized so two first calls in this process can't each make and store a different
        // id.
        Properties p = new Properties();
        File f = new File(CAMINHO);
        if (f.exists()) {
            try (java.io.InputStreamReader r = new java.io.InputStreamReader(new java.io.FileInputStream(f), "UTF-8")) {
                p.load(r);
            } catch (Exception e) {
            }
        }
        String id = p.getProperty("id", "");
        // A missing key, an unreadable file or any value that isn't 36 characters of lower-case
        // hex and dashes gets a fresh UUID. UUID.toString is lower-case, so a stored id passes on
        // the next read.
        if (!id.matches("[0-9a-f-]{36}")) {
            id = UUID.randomUUID().toString();
            p.setProperty("id", id);
            // If this write fails, the new id is still returned, but the next call makes another.
            try (java.io.OutputStreamWriter w = new java.io.OutputStreamWriter(new java.io.FileOutputStream(f), "UTF-8")) {
                p.store(w, "Identidade da instalacao");
            } catch (Exception e) {
            }
        }
        return id;
    }

    /** SHA-256, in lower-case hex, of the host name, system, architecture and user of this computer. */
    public static String deviceHash() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "";
        }
        // The field order and the "|" separator are part of the hash. Changing either gives every
        // computer a new value.
        String identidade = host + "|" + System.getProperty("os.name") + "|"
                + System.getProperty("os.arch") + "|" + System.getProperty("user.name");
        try {
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(identidade.getBytes(StandardCharsets.UTF_8))) {
                // "%02x" keeps the leading zero of small bytes, so 0x0a gives "0a" and the result
                // is always 64 characters.
                hash.append(String.format("%02x", b));
            }
            return hash.toString();
        } catch (Exception e) {
            // Callers get an empty string here, never an exception.
            return "";
        }
    }
}
