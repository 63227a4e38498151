/*
 * Stand-in server for the remote services that ModuloConexao and AtualizadorAplicativo call: the
 * licence server (auth, register, owner), support tickets, billing and the version descriptor.
 * It runs on this machine only, built on the JDK's com.sun.net.httpserver, and answers in the
 * shapes that the program parses.
 *
 * - auth always refuses (200, "valido":false). Only a test's own call to recusarLoginCom picks a
 *   reason other than the default, which the program reports as a wrong user or password.
 * - register refuses with 429, owner refuses every request with 403.
 * - tickets are kept in memory per Bearer token.
 * - billing answers unpaid; only a test's own call to marcarPago changes that.
 * - version announces the version and zip given at start, or answers 404 without one.
 *
 * Start: java stubs/servidor/stub/ServidorRemoto.java [--porta 8089] [--versao 1.0.14 --pacote prjos.zip]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServidorRemoto {

    /** Refusal reason that TelaLogin.logar reports as "Usuário ou senha inválidos". */
    public static final String MOTIVO_PADRAO = "credenciais_invalidas";

    private static final class Chamado {
        final int id;
        final String token;
        final String assunto;
        final String data;
        String status = "aberto";

        Chamado(int id, String token, String assunto, String data) {
            this.id = id;
            this.token = token;
            this.assunto = assunto;
            this.data = data;
        }
    }

    private static final class Mensagem {
        final Chamado chamado;
        final String remetente;
        final String texto;
        final String data;

        Mensagem(Chamado chamado, String remetente, String texto, String data) {
            this.chamado = chamado;
            this.remetente = remetente;
            this.texto = texto;
            this.data = data;
        }
    }

    private final HttpServer http;
    private final String versao;
    private final File pacote;
    private final List<Chamado> chamados = new ArrayList<>();
    private final List<Mensagem> mensagens = new ArrayList<>();
    private final Set<String> pagos = new HashSet<>();
    private volatile String motivoRecusa = MOTIVO_PADRAO;

    private ServidorRemoto(int porta, String versao, File pacote) throws IOException {
        this.versao = versao;
        this.pacote = pacote;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        http.createContext("/", this::atender);
        http.start();
    }

    /** Starts the server on the loopback address; port 0 takes a free port. */
    public static ServidorRemoto iniciar(int porta, String versao, File pacote) throws IOException {
        return new ServidorRemoto(porta, versao, pacote);
    }

    public int porta() {
        return http.getAddress().getPort();
    }

    /** Base for the property prjos.api.url. */
    public String urlApi() {
        return "http://localhost:" + porta() + "/projos";
    }

    /** Value for the property prjos.update.url. */
    public String urlVersao() {
        return urlApi() + "/version";
    }

    public void parar() {
        http.stop(0);
    }

    /** For tests only: the reason the next logins are refused with. */
    public void recusarLoginCom(String motivo) {
        motivoRecusa = motivo;
    }

    /** For tests only: marks the subscription of this token as paid. */
    public synchronized void marcarPago(String token) {
        pagos.add(token);
    }

    /** For tests only: the support team answers a ticket. */
    public synchronized void responderChamado(int idChamado, String texto) {
        for (Chamado c : chamados) {
            if (c.id == idChamado) {
                c.status = "respondido";
                mensagens.add(new Mensagem(c, "suporte", texto, agora()));
            }
        }
    }

    /** The support token that auth hands out for a login, the same on every attempt. */
    public static String tokenSuporte(String login) {
        return "sup-" + UUID.nameUUIDFromBytes(login.getBytes(StandardCharsets.UTF_8));
    }

    private void atender(HttpExchange troca) throws IOException {
        try {
            String caminho = troca.getRequestURI().getPath();
            String metodo = troca.getRequestMethod();
            String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = troca.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            if (token.equals("null")) {
                token = "";
            }

            if (caminho.equals("/projos/auth") && metodo.equals("POST")) {
                String login = valor(corpo, "login");
                responder(troca, 200, "{\"valido\":false,\"motivo\":\"" + escapar(motivoRecusa)
                        + "\",\"support_token\":\"" + tokenSuporte(login == null ? "" : login) + "\"}");
            } else if (caminho.equals("/projos/register") && metodo.equals("POST")) {
                responder(troca, 429, "{\"ok\":false,\"erro\":\"cadastro_indisponivel\"}");
            } else if (caminho.equals("/projos/owner")) {
                responder(troca, 403, "{\"erro\":\"acesso_negado\"}");
            } else if (caminho.equals("/projos/tickets") && metodo.equals("POST")) {
                if (token.isEmpty()) {
                    responder(troca, 401, "{\"erro\":\"token_ausente\"}");
                } else {
                    chamados(troca, token, corpo);
                }
            } else if (caminho.equals("/projos/billing/checkout") && metodo.equals("POST")) {
                if (token.isEmpty()) {
                    responder(troca, 401, "{\"erro\":\"token_ausente\"}");
                } else {
                    responder(troca, 200, "{\"url\":\"" + urlApi() + "/billing/pagina\"}");
                }
            } else if (caminho.equals("/projos/billing/pagina")) {
                responderHtml(troca, "Servidor substituto: nenhum pagamento foi realizado.");
            } else if (caminho.equals("/projos/billing/portal") && metodo.equals("POST")) {
                if (!token.isEmpty() && pago(token)) {
                    responder(troca, 200, "{\"url\":\"" + urlApi() + "/billing/assinatura\"}");
                } else {
                    responder(troca, 402, "{\"erro\":\"assinatura_inativa\"}");
                }
            } else if (caminho.equals("/projos/billing/assinatura")) {
                responderHtml(troca, "Servidor substituto: assinatura ativa.");
            } else if (caminho.equals("/projos/version") && pacote != null) {
                responder(troca, 200, "{\"version\":\"" + escapar(versao) + "\",\"package_url\":\""
                        + urlVersao() + "/pacote.zip\",\"sha256\":\"" + sha256(pacote) + "\"}");
            } else if (caminho.equals("/projos/version/pacote.zip") && pacote != null) {
                byte[] dados = Files.readAllBytes(pacote.toPath());
                troca.getResponseHeaders().set("Content-Type", "application/zip");
                troca.sendResponseHeaders(200, dados.length);
                try (OutputStream saida = troca.getResponseBody()) {
                    saida.write(dados);
                }
            } else {
                responder(troca, 404, "{\"erro\":\"nao_encontrado\"}");
            }
        } catch (Exception e) {
            responder(troca, 500, "{\"erro\":\"interno\"}");
        }
    }

    private synchronized boolean pago(String token) {
        return pagos.contains(token);
    }

    private synchronized void chamados(HttpExchange troca, String token, String corpo) throws IOException {
        String acao = valor(corpo, "action");
        if ("listar".equals(acao)) {
            StringBuilder json = new StringBuilder("[");
            for (Chamado c : chamados) {
                if (c.token.equals(token)) {
                    json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(c.id)
                            .append(",\"subject\":\"").append(escapar(c.assunto))
                            .append("\",\"status\":\"").append(c.status)
                            .append("\",\"created_at\":\"").append(c.data).append("\"}");
                }
            }
            responder(troca, 200, json.append("]").toString());
        } else if ("mensagens".equals(acao)) {
            StringBuilder json = new StringBuilder("[");
            for (Mensagem m : mensagens) {
                if (m.chamado.token.equals(token)) {
                    json.append(json.length() > 1 ? "," : "").append("{\"ticket_id\":").append(m.chamado.id)
                            .append(",\"subject\":\"").append(escapar(m.chamado.assunto))
                            .append("\",\"sender_type\":\"").append(m.remetente)
                            .append("\",\"message\":\"").append(escapar(m.texto))
                            .append("\",\"created_at\":\"").append(m.data).append("\"}");
                }
            }
            responder(troca, 200, json.append("]").toString());
        } else {
            String assunto = valor(corpo, "assunto");
            String texto = valor(corpo, "mensagem");
            if (assunto == null || assunto.trim().isEmpty() || texto == null || texto.trim().isEmpty()) {
                responder(troca, 400, "{\"erro\":\"campos_obrigatorios\"}");
                return;
            }
            Chamado c = new Chamado(chamados.size() + 1, token, assunto, agora());
            chamados.add(c);
            mensagens.add(new Mensagem(c, "cliente", texto, c.data));
            responder(troca, 201, "{\"ok\":true,\"id\":" + c.id + "}");
        }
    }

    private static String agora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static void responder(HttpExchange troca, int status, String json) throws IOException {
        byte[] dados = json.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        troca.sendResponseHeaders(status, dados.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(dados);
        }
    }

    private static void responderHtml(HttpExchange troca, String texto) throws IOException {
        byte[] dados = ("<!DOCTYPE html><html><body><p>" + texto + "</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        troca.sendResponseHeaders(200, dados.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(dados);
        }
    }

    /** The first string value of a key in the request body, unescaped. */
    private static String valor(String json, String chave) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(chave) + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
                .matcher(json);
        if (!m.find()) {
            return null;
        }
        // One pass, so that an escaped backslash followed by n (as in C:\\new) stays a backslash.
        Matcher escape = Pattern.compile("\\\\(.)").matcher(m.group(1));
        StringBuilder texto = new StringBuilder();
        while (escape.find()) {
            String c = escape.group(1);
            escape.appendReplacement(texto, Matcher.quoteReplacement(
                    c.equals("n") ? "\n" : c.equals("r") ? "\r" : c));
        }
        return escape.appendTail(texto).toString();
    }

    private static String escapar(String texto) {
        StringBuilder saida = new StringBuilder();
        for (char c : (texto == null ? "" : texto).toCharArray()) {
            if (c == '"' || c == '\\') {
                saida.append('\\').append(c);
            } else if (c < 0x20) {
                saida.append(String.format("\\u%04x", (int) c));
            } else {
                saida.append(c);
            }
        }
        return saida.toString();
    }

    private static String sha256(File arquivo) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(arquivo.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void main(String[] args) throws Exception {
        int porta = 8089;
        String versao = null;
        File pacote = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--porta")) {
                porta = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--versao")) {
                versao = args[i + 1];
            } else if (args[i].equals("--pacote")) {
                pacote = new File(args[i + 1]);
            }
        }
        if ((versao == null) != (pacote == null)) {
            System.err.println("--versao e --pacote vão juntos.");
            System.exit(2);
        }
        ServidorRemoto servidor = iniciar(porta, versao, pacote);
        System.out.println("Servidor substituto em " + servidor.urlApi()
                + " (atualizações: " + servidor.urlVersao() + ")");
    }
}
