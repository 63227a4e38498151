/*
 * Connects the desktop app to a remote JSON HTTP service for sign-up, login and license checks,
 * support tickets, billing links and owner administration, and opens a local SQLite database. Each
 * remote call prepares a connection (usually through abrirPost), writes a JSON body built by
 * string concatenation with values escaped by escaparJson, reads the reply with ler, and pulls
 * fields out with valorJson or a fixed regular expression. Every remote method catches any
 * exception and reports it as false, null or an empty list. Login must come first, because the
 * owner and support tokens it returns are sent later as Bearer headers. The database path is
 * resolved once, during class initialization, into CAMINHO_BANCO_LOCAL, which may seed the
 * database from a template; conectorLocal then opens that file and adds any missing columns before
 * returning the connection.
 */
package br.com.os.dal;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Camada de acesso à API remota e ao banco SQLite local.
 */
public class ModuloConexao {

    /**
     * All endpoints share one host and base path, given by the property {@code prjos.api.url}, so
     * moving the service means changing that one base.
     */
    private static final String URL_API = System.getProperty("prjos.api.url", "https://api.loja.example/projos");
    /**
     * Each endpoint is the shared base plus a fixed suffix, so all of them follow the same
     * property.
     */
    private static final String URL_API_LICENCA = URL_API + "/auth";
    private static final String URL_API_CADASTRO = URL_API + "/register";
    /**
     * Used both by the GET in listarLicencas and by the POST actions sent through enviarOwner.
     */
    private static final String URL_API_OWNER = URL_API + "/owner";
    /**
     * Opening a ticket, listing tickets and listing messages all post to this one endpoint; the
     * JSON body decides which operation is run.
     */
    private static final String URL_API_CHAMADOS = URL_API + "/tickets";
    private static final String URL_API_PAGAMENTO = URL_API + "/billing/checkout";
    private static final String URL_API_PORTAL_ASSINATURA = URL_API + "/billing/portal";

    /**
     * Resultado da tentativa de login contra a API do backend.
     */
    public static final class Licenca {
        /**
         * When valida is false, motivo holds the reason: either the server's motivo value or
         * servidor_indisponivel for transport errors and status codes other than 200.
         */
        private final boolean valida;
        private final String usuario;
        private final String perfil;
        private final String motivo;
        private final String ownerToken;
        /**
         * Can be set even when valida is false, because validarLicenca also copies support_token
         * from a rejection reply. The ticket and billing calls only need a non-empty token, so
         * they still work after such a login.
         */
        private final String supportToken;
        private final String expiraEm;
        private final String plano;

        /**
         * Private, so instances are created only inside ModuloConexao, by validarLicenca.
         */
        private Licenca(boolean valida, String usuario, String perfil, String motivo, String ownerToken,
                String supportToken, String expiraEm, String plano) {
            this.valida = valida;
            this.usuario = usuario;
            this.perfil = perfil;
            this.motivo = motivo;
            this.ownerToken = ownerToken;
            this.supportToken = supportToken;
            this.expiraEm = expiraEm;
            this.plano = plano;
        }

        public boolean isValida() {
            return valida;
        }

        public String getUsuario() {
            return usuario;
        }

        public String getPerfil() {
            return perfil;
        }

        public String getMotivo() {
            return motivo;
        }

        public String getOwnerToken() {
            return ownerToken;
        }

        public String getSupportToken() {
            return supportToken;
        }

        public String getExpiraEm() {
            return expiraEm;
        }

        public String getPlano() {
            return plano;
        }
    }

    /** Representa uma licença listada no painel do owner. */
    public static final class ContaLicenca {
        /**
         * All values are raw text captured by the regular expression in listarLicencas. ativo
         * holds the digits that were sent, and validade holds the date text without quotes, or Sem
         * vencimento when the server sent null.
         */
        public final String id;
        public final String nome;
        public final String email;
        public final String perfil;
        public final String ativo;
        public final String validade;

        private ContaLicenca(String id, String nome, String email, String perfil, String ativo,
                String validade) {
            this.id = id;
            this.nome = nome;
            this.email = email;
            this.perfil = perfil;
            this.ativo = ativo;
            this.validade = validade;
        }
    }

    /**
     * Resultado da solicitação de cadastro enviada para a API.
     */
    public static final class Cadastro {
        /**
         * criado is true only for a 201 reply whose ok value is the literal true; motivo is null
         * in that case.
         */
        private final boolean criado;
        private final String motivo;

        private Cadastro(boolean criado, String motivo) {
            this.criado = criado;
            this.motivo = motivo;
        }

        public boolean isCriado() {
            return criado;
        }

        public String getMotivo() {
            return motivo;
        }
    }

    /** Representa um chamado aberto pelo cliente para o suporte. */
    public static final class Chamado {
        /**
         * id is the digit string from the reply, and data is created_at exactly as the server sent
         * it.
         */
        public final String id;
        public final String assunto;
        public final String status;
        public final String data;

        private Chamado(String id, String assunto, String status, String data) {
            this.id = id;
            this.assunto = assunto;
            this.status = status;
            this.data = data;
        }
    }

    /** Representa uma mensagem de chamado usada como notificação no app. */
    public static final class Mensagem {
        /**
         * remetente is the sender_type value. The subject field is checked during matching but is
         * not stored.
         */
        public final String ticketId;
        public final String remetente;
        public final String texto;
        public final String data;

        private Mensagem(String ticketId, String remetente, String texto, String data) {
            this.ticketId = ticketId;
            this.remetente = remetente;
            this.texto = texto;
            this.data = data;
        }
    }

    /**
     * Cria uma nova conta na API.
     *
     * @param nome nome do colaborador
     * @param email e-mail usado como login
     * @param senha senha digitada no formulário
     * @return resultado do cadastro
     */
    public static Cadastro criarConta(String nome, String email, char[] senha) {
        // Kept outside the try so that the finally block can disconnect on every return path,
        // including the exception path.
        HttpURLConnection conexao = null;

        try {
            conexao = abrirPost(URL_API_CADASTRO);
            String json = "{\"nome\":\"" + escaparJson(nome) + "\","
                    + "\"email\":\"" + escaparJson(email) + "\","
                    + "\"senha\":\"" + escaparJson(new String(senha)) + "\"}";

            try (OutputStream os = conexao.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }

            int status = conexao.getResponseCode();
            // Replies in the 4xx and 5xx range must be read from getErrorStream, which can return
            // null. ler turns null into an empty string, so valorJson then gives null.
            String retorno = ler(status >= 200 && status < 300
                    ? conexao.getInputStream()
                    : conexao.getErrorStream());

            // Success needs both conditions. A 200, or a 201 whose ok value is false or missing,
            // falls through to servidor_indisponivel.
            if (status == 201 && "true".equals(valorJson(retorno, "ok"))) {
                return new Cadastro(true, null);
            }

            // A 409 is read as the e-mail already being registered, and a 429 as too many
            // attempts. Each of these yields a fixed reason code that callers can compare against.
            if (status == 409) {
                return new Cadastro(false, "email_em_uso");
            }

            if (status == 429) {
                return new Cadastro(false, "muitas_tentativas");
            }

            return new Cadastro(false, "servidor_indisponivel");
        } catch (Exception e) {
            // Connection failures, timeouts and write errors give the same reason as an unexpected
            // status, so the caller cannot tell them apart.
            return new Cadastro(false, "servidor_indisponivel");
        } finally {
            if (conexao != null) {
                conexao.disconnect();
            }
        }
    }

    /**
     * Valida a licença do usuário no backend.
     *
     * @param login nome/e-mail digitado no login
     * @param senha senha aberta do usuário
     * @return resultado detalhado da validação
     */
    public static Licenca validarLicenca(String login, char[] senha) {
        HttpURLConnection conexao = null;

        try {
            conexao = abrirPost(URL_API_LICENCA);
            // Besides the credentials, the body carries the two identifiers returned by
            // IdentidadeInstalacao, inserted directly into the string.
            String json = "{\"login\":\"" + escaparJson(login) + "\","
                    + "\"senha\":\"" + escaparJson(new String(senha)) + "\","
                    + "\"installation_id\":\"" + IdentidadeInstalacao.id() + "\","
                    + "\"device_hash\":\"" + IdentidadeInstalacao.deviceHash() + "\"}";

            try (OutputStream os = conexao.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }

            int status = conexao.getResponseCode();
            String retorno = ler(status >= 200 && status < 300
                    ? conexao.getInputStream()
                    : conexao.getErrorStream());

            // Only a 200 is treated as an answer. Any other status reports servidor_indisponivel
            // instead of a rejection reason, so a rejected login must come back as a 200 whose
            // valido is not true.
            if (status != 200) {
                return new Licenca(false, null, null, "servidor_indisponivel", null, null, null, null);
            }

            // A missing key, false or null all count as a rejection. For example,
            // {"valido":false,"motivo":"x","support_token":"t"} produces valida false, motivo x
            // and supportToken t.
            if (!"true".equals(valorJson(retorno, "valido"))) {
                return new Licenca(false, null, null, valorJson(retorno, "motivo"), null,
                        valorJson(retorno, "support_token"), null, null);
            }

            // Each field is looked up by key in the same reply body, and any key that is absent
            // becomes null.
            return new Licenca(
                    true,
                    valorJson(retorno, "usuario"),
                    valorJson(retorno, "perfil"),
                    null,
                    valorJson(retorno, "owner_token"),
                    valorJson(retorno, "support_token"),
                    valorJson(retorno, "expira_em"),
                    valorJson(retorno, "plano"));
        } catch (Exception e) {
            return new Licenca(false, null, null, "servidor_indisponivel", null, null, null, null);
        } finally {
            if (conexao != null) {
                conexao.disconnect();
            }
        }
    }

    /** Envia um novo chamado usando o token emitido no login. */
    public static boolean abrirChamado(String supportToken, String categoria, String assunto, String mensagem) {
        // A null or empty token returns false right away, and no request is sent.
        if (supportToken == null || supportToken.isEmpty()) {
            return false;
        }

        HttpURLConnection conexao = null;

        try {
            conexao = abrirPost(URL_API_CHAMADOS);
            // Headers must be set before getOutputStream is called, because that call opens the
            // connection and later request properties are then rejected.
            conexao.setRequestProperty("Authorization", "Bearer " + supportToken);
            String json = "{\"categoria\":\"" + escaparJson(categoria) + "\","
                    + "\"assunto\":\"" + escaparJson(assunto) + "\","
                    + "\"mensagem\":\"" + escaparJson(mensagem) + "\"}";

            try (OutputStream os = conexao.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }

            // Only a 201 counts as created. The reply body is never read.
            return conexao.getResponseCode() == 201;
        } catch (Exception e) {
            return false;
        } finally {
            if (conexao != null) {
                conexao.disconnect();
            }
        }
    }

    /** Solicita um link de checkout externo usando o token emitido no login. */
    public static String iniciarPagamento(String supportToken) {
        if (supportToken == null || supportToken.isEmpty()) {
            return null;
        }

        HttpURLConnection conexao = null;

        try {
            conexao = abrirPost(URL_API_PAGAMENTO);
            conexao.setRequestProperty("Authorization", "Bearer " + supportToken);
            // Opening and closing the stream sends the POST with an empty body; the Bearer token
            // is the only input.
            conexao.getOutputStream().close();

            if (conexao.getResponseCode() != 200) {
                return null;
            }

            // Returns the url value from the reply body, or null if that key is missing.
            return valorJson(ler(conexao.getInputStream()), "url");
        } catch (Exception e) {
            return null;
        } finally {
            if (conexao != null) {
                conexao.disconnect();
            }
        }
    }

    /** Solicita um link do portal de assinatura usando o token emitido no login. */
    public static String abrirPortalAssinatura(String supportToken) {
        if (supportToken == null || supportToken.isEmpty()) {
            return null;
        }

        HttpURLConnection conexao = null;

        try {
            // Same flow as iniciarPagamento, but it asks the portal endpoint for its url.
            conexao = abrirPost(URL_API_PORTAL_ASSINATURA);
            conexao.setRequestProperty("Authorization", "Bearer " + supportToken);
            conexao.getOutputStream().close();

            if (conexao.getResponseCode() != 200) {
                return null;
            }

            return valorJson(ler(conexao.getInputStream()), "url");
        } catch (Exception e) {
            return null;
        } finally {
            if (conexao != null) {
                conexao.disconnect();
            }
        }
    }

    /** Lista os chamados do usuário autenticado. */
    public static List<Chamado> listarChamados(String supportToken) {
        // The same list is returned on every path, so a network error, a status other than 200 or
        // a reply with no match all give an empty list, never null.
        List<Chamado> chamados = new ArrayList<>();
        HttpURLConnection conexao = null;

        try {
            conexao = abrirPost(URL_API_CHAMADOS);
            conexao.setRequestProperty("Authorization", "Bearer " + supportToken);

            try (OutputStream os = conexao.getOutputStream()) {
                // The action value listar tells the shared ticket endpoint to return a list
                // instead of creating a ticket.
                os.write("{\"action\":\"listar\"}".getBytes(StandardCharsets.UTF_8));
            }

            if (conexao.getResponseCode() != 200) {
                return chamados;
            }

            String json = ler(conexao.getInputStream());
            // Expects compact JSON with the keys id, subject, status and created_at in exactly
            // this order and without spaces; objects shaped any other way are skipped. For
            // example, {"id":7,"subject":"Erro","status":"aberto","created_at":"x"} produces
            // Chamado 7, Erro, aberto, x.
            Pattern objeto = Pattern.compile(
                    "\\{\\\"id\\\":(\\d+),\\\"subject\\\":\\\"([^\\\"]*)\\\","
                            + "\\\"status\\\":\\\"([^\\\"]*)\\\","
                            + "\\\"created_at\\\":\\\"([^\\\"]*)");
            Matcher resultado = objeto.matcher(json);

            // find moves forward through the text, so each matching object adds one entry, in the
            // order of the reply.
            while (resultado.find()) {
                chamados.add(new Chamado(
                        resultado.group(1),
                        resultado.group(2),
                        resultado.group(3),
                        resultado.group(4)));
            }
        } catch (Exception e) {
            return chamados;
        } finally {
            if (conexao != null) {
                conexao.disconnect();
            }
        }

        return chamados;
    }

    /** Lista mensagens do suporte para popular o painel de notificações. */
    public static List<Mensagem> listarMensagens(String supportToken) {
        List<Mensagem> mensagens = new ArrayList<>();
        HttpURLConnection conexao = null;

        try {
            conexao = abrirPost(URL_API_CHAMADOS);
            conexao.setRequestProperty("Authorization", "Bearer " + supportToken);

            try (OutputStream os = conexao.getOutputStream()) {
                // The action value mensagens selects the message feed on the same endpoint used
                // for tickets.
                os.write("{\"action\":\"mensagens\"}".getBytes(StandardCharsets.UTF_8));
            }

            if (conexao.getResponseCode() != 200) {
                return mensagens;
            }

            String json = ler(conexao.getInputStream());
            // subject is matched but not captured. Group 1 is therefore ticket_id, 2 is
            // sender_type, 3 is message and 4 is created_at.
            Pattern objeto = Pattern.compile(
                    "\\{\\\"ticket_id\\\":(\\d+),\\\"subject\\\":\\\"[^\\\"]*\\\","
                            + "\\\"sender_type\\\":\\\"([^\\\"]*)\\\","
                            + "\\\"message\\\":\\\"([^\\\"]*)\\\","
                            + "\\\"created_at\\\":\\\"([^\\\"]*)");
            Matcher resultado = objeto.matcher(json);

            while (resultado.find()) {
                mensagens.add(new Mensagem(
                        resultado.group(1),
                        resultado.group(2),
                        resultado.group(3),
                        resultado.group(4)));
            }
        } catch (Exception e) {
            return mensagens;
        } finally {
            if (conexao != null) {
                conexao.disconnect();
            }
        }

        return mensagens;
    }

    /** Lista as licenças cadastradas quando o token pertence ao owner. */
    public static List<ContaLicenca> listarLicencas(String ownerToken) {
        List<ContaLicenca> licencas = new ArrayList<>();
        HttpURLConnection conexao = null;

        try {
            // This is the only GET request, so abrirPost is not used. The timeouts and Accept
            // header repeat its settings, and no body is written.
            conexao = (HttpURLConnection) new URL(URL_API_OWNER).openConnection();
            conexao.setRequestMethod("GET");
            conexao.setConnectTimeout(10_000);
            conexao.setReadTimeout(10_000);
            conexao.setRequestProperty("Accept", "application/json");
            conexao.setRequestProperty("Authorization", "Bearer " + ownerToken);

            if (conexao.getResponseCode() != 200) {
                return licencas;
            }

            String json = ler(conexao.getInputStream());
            // Keys must appear in the order iduser, usuario, login, perfil, ativo, expira_em.
            // ativo must be digits, and expira_em is either the literal null or a quoted string.
            Pattern objeto = Pattern.compile(
                    "\\{\\\"iduser\\\":(\\d+),\\\"usuario\\\":\\\"([^\\\"]*)\\\","
                            + "\\\"login\\\":\\\"([^\\\"]*)\\\",\\\"perfil\\\":\\\"([^\\\"]*)\\\","
                            + "\\\"ativo\\\":(\\d+),\\\"expira_em\\\":(null|\\\"[^\\\"]*\\\")\\}");
            Matcher resultado = objeto.matcher(json);

            while (resultado.find()) {
                // The literal null becomes Sem vencimento, and a quoted value loses its quotes, so
                // "abc" becomes abc.
                String expiraEm = "null".equals(resultado.group(6))
                        ? "Sem vencimento"
                        : resultado.group(6).replace("\"", "");

                // The usuario value goes into nome and the login value goes into email.
                licencas.add(new ContaLicenca(
                        resultado.group(1),
                        resultado.group(2),
                        resultado.group(3),
                        resultado.group(4),
                        resultado.group(5),
                        expiraEm));
            }
        } catch (Exception e) {
            return licencas;
        } finally {
            if (conexao != null) {
                conexao.disconnect();
            }
        }

        return licencas;
    }

    /** Ativa ou desativa uma licença pelo painel do owner. */
    public static boolean definirLicencaAtiva(String ownerToken, String idUser, boolean ativo) {
        // idUser and ativo are written unquoted, as a JSON number and a boolean. For example,
        // idUser 12 with ativo false gives {"action":"set_active","iduser":12,"ativo":false}.
        String json = "{\"action\":\"set_active\",\"iduser\":" + idUser + ",\"ativo\":" + ativo + "}";
        return enviarOwner(ownerToken, json, 200);
    }

    /** Cria uma licença pelo painel do owner. */
    public static boolean criarLicencaPeloOwner(String ownerToken, String nome, String email, char[] senha) {
        String json = "{\"action\":\"create\","
                + "\"nome\":\"" + escaparJson(nome) + "\","
                + "\"email\":\"" + escaparJson(email) + "\","
                + "\"senha\":\"" + escaparJson(new String(senha)) + "\"}";
        // Create is expected to answer 201, while update and set_active are expected to answer
        // 200.
        return enviarOwner(ownerToken, json, 201);
    }

    /** Atualiza nome, e-mail e senha de uma licença existente. */
    public static boolean alterarLicencaPeloOwner(String ownerToken, String idUser, String nome, String email, char[] senha) {
        // Same body as create, plus the numeric iduser that names the license to change.
        String json = "{\"action\":\"update\","
                + "\"iduser\":" + idUser + ","
                + "\"nome\":\"" + escaparJson(nome) + "\","
                + "\"email\":\"" + escaparJson(email) + "\","
                + "\"senha\":\"" + escaparJson(new String(senha)) + "\"}";
        return enviarOwner(ownerToken, json, 200);
    }

    /**
     * Shared POST for the owner actions. Success means an exact match with statusEsperado, any
     * exception gives false, and the reply body is ignored.
     */
    private static boolean enviarOwner(String ownerToken, String json, int statusEsperado) {
        HttpURLConnection conexao = null;

        try {
            conexao = abrirPost(URL_API_OWNER);
            conexao.setRequestProperty("Authorization", "Bearer " + ownerToken);

            try (OutputStream os = conexao.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }

            return conexao.getResponseCode() == statusEsperado;
        } catch (Exception e) {
            return false;
        } finally {
            if (conexao != null) {
                conexao.disconnect();
            }
        }
    }

    /**
     * Sets up but does not connect: POST, 10-second connect and read timeouts, JSON headers, and
     * doOutput so a body can be written. Callers can still add headers before writing. A malformed
     * URL throws here, and callers catch it.
     */
    private static HttpURLConnection abrirPost(String url) throws Exception {
        HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
        conexao.setRequestMethod("POST");
        conexao.setConnectTimeout(10_000);
        conexao.setReadTimeout(10_000);
        conexao.setDoOutput(true);
        conexao.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conexao.setRequestProperty("Accept", "application/json");
        return conexao;
    }

    private static String ler(InputStream is) throws Exception {
        // A null stream, possible when getErrorStream has no body, becomes an empty string so
        // valorJson and the matchers never receive null.
        if (is == null) {
            return "";
        }

        StringBuilder resposta = new StringBuilder();

        try (BufferedReader leitor = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String linha;
            // readLine drops line breaks, so a multi-line reply is joined into a single line. The
            // try-with-resources closes the stream.
            while ((linha = leitor.readLine()) != null) {
                resposta.append(linha);
            }
        }

        return resposta.toString();
    }

    private static String valorJson(String json, String chave) {
        // Extrai por expressão regular um valor texto ou literal (true/false/null) da chave informada.
        Pattern padrao = Pattern.compile("\\\""
                + Pattern.quote(chave) + "\\\"\\s*:\\s*(?:\\\"((?:\\\\.|[^\\\"])*)\\\"|(true|false|null))");
        // A null body is matched as empty text, so the method returns null.
        Matcher resultado = padrao.matcher(json == null ? "" : json);

        // Only the first occurrence anywhere in the text is used, even one inside a nested object.
        // Numeric values are not matched and give null.
        if (!resultado.find()) {
            return null;
        }

        // Quoted values are unescaped only for \" and \\, and literals come back as their words.
        // For example, key ok in {"ok":true} gives true, and key motivo in {"motivo":"a\"b"} gives
        // a"b.
        return resultado.group(1) != null
                ? resultado.group(1).replace("\\\"", "\"").replace("\\\\", "\\")
                : resultado.group(2);
    }

    private static String escaparJson(String texto) {
        // Null becomes an empty string. Backslashes are doubled first so that the backslashes
        // added in front of quotes are not doubled again; for example, a"b\ becomes a\"b\\. Tabs
        // and other control characters pass through unchanged.
        return (texto == null ? "" : texto)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Método legado; sempre retorna {@code null}.
     */
    @Deprecated
    public static Connection conector() {
        return null;
    }

    /**
     * Caminho absoluto do banco SQLite local.
     * <p>
     * Ordem de resolução: a propriedade {@code prjos.db.path}; a pasta de dados
     * ({@code prjos.data.dir} ou, quando instalado, a pasta do usuário), onde o
     * banco é criado no primeiro uso a partir do modelo; e por fim a pasta
     * {@code db} relativa ou próxima ao código da aplicação.
     * </p>
     */
    public static final String CAMINHO_BANCO_LOCAL = resolverCaminhoBancoLocal();

    /** Pasta do banco local, onde também ficam as configurações e o logo da empresa. */
    public static final File PASTA_BANCO_LOCAL = new File(CAMINHO_BANCO_LOCAL).getParentFile();

    /**
     * Runs only once, while the class initializes, so its result is fixed for the whole run. The
     * system properties it reads must be set before the class is first used.
     */
    private static String resolverCaminhoBancoLocal() {
        String caminhoExplicito = System.getProperty("prjos.db.path");

        // An explicit path wins after trimming. It is neither checked for existence nor seeded
        // from the template.
        if (caminhoExplicito != null && !caminhoExplicito.trim().isEmpty()) {
            return caminhoExplicito.trim();
        }

        String pastaDados = System.getProperty("prjos.data.dir");

        // Installed mode applies only when no data folder is given and prjos.installed is true.
        // macOS uses Library/Application Support under the home folder, and every other system
        // uses AppData/Local.
        if ((pastaDados == null || pastaDados.trim().isEmpty())
                && Boolean.getBoolean("prjos.installed")) {
            String home = System.getProperty("user.home");

            pastaDados = System.getProperty("os.name", "").toLowerCase().contains("mac")
                    ? home + File.separator + "Library" + File.separator
                    + "Application Support" + File.separator + "ExemploApp"
                    : home + File.separator + "AppData" + File.separator
                    + "Local" + File.separator + "ExemploApp";
        }

        if (pastaDados != null && !pastaDados.trim().isEmpty()) {
            File banco = new File(pastaDados, "prjos.db");

            // The database is seeded only when the file is missing, so an existing database is
            // never overwritten.
            if (!banco.isFile()) {
                try {
                    File pasta = banco.getParentFile();

                    if (pasta != null) {
                        pasta.mkdirs();
                    }

                    // The template is looked for first relative to the working directory, and only
                    // then near the code location.
                    File modelo = new File("db", "prjos-modelo.db");

                    if (!modelo.isFile()) {
                        File origem = new File(ModuloConexao.class
                                .getProtectionDomain()
                                .getCodeSource()
                                .getLocation()
                                .toURI());

                        // The code source is either a jar, in which case its folder is used, or a
                        // classes directory, which is used as it is.
                        File pastaBusca = origem.isFile() ? origem.getParentFile() : origem;

                        // Procura o modelo na pasta do código e em até duas pastas acima.
                        for (int i = 0; pastaBusca != null && i < 3
                                && !modelo.isFile(); i++, pastaBusca = pastaBusca.getParentFile()) {
                            modelo = new File(pastaBusca, "db"
                                    + File.separator + "prjos-modelo.db");
                        }
                    }

                    if (modelo.isFile()) {
                        // Copies only when a template was found; otherwise the data folder may
                        // exist without any database in it.
                        Files.copy(modelo.toPath(), banco.toPath());
                    }
                } catch (Exception ignored) {
                    // Sem modelo copiado, o banco não existe e a conexão local retorna null.
                }
            }

            // The data-folder path is returned whether or not the file now exists, and the
            // fallback search below is skipped.
            return banco.getAbsolutePath();
        }

        // Without a data folder, the first choice is db/prjos.db under the working directory.
        File local = new File("db", "prjos.db");

        if (local.isFile()) {
            return local.getAbsolutePath();
        }

        try {
            File origem = new File(ModuloConexao.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI());

            File pasta = origem.isFile() ? origem.getParentFile() : origem;

            // Checks the code folder and up to three parent folders, four in all, and returns the
            // first existing database.
            for (int i = 0; pasta != null && i < 4; i++, pasta = pasta.getParentFile()) {
                File candidato = new File(pasta, "db" + File.separator + "prjos.db");

                if (candidato.isFile()) {
                    return candidato.getAbsolutePath();
                }
            }
        } catch (URISyntaxException | SecurityException ignored) {
            // Sem permissão ou URI inválida, mantemos o caminho relativo como último recurso.
        }

        // Caminho legado de uma máquina de desenvolvimento.
        File legado = new File("C:\\Users\\usuario\\OneDrive\\java\\prjos\\db\\prjos.db");

        if (legado.isFile()) {
            return legado.getAbsolutePath();
        }

        // Last resort: the path under the working directory is returned even though the file is
        // missing, so conectorLocal will return null.
        return local.getAbsolutePath();
    }

    /**
     * Abre uma conexão com o banco SQLite local.
     * <p>
     * Se o banco não existir no caminho configurado, o método retorna
     * {@code null}.
     * </p>
     *
     * @return conexão ativa ou {@code null} quando o banco local não está disponível
     */
    public static Connection conectorLocal() {
        Connection conexao = null;
        String driver = "org.sqlite.JDBC";
        String url = "jdbc:sqlite:" + CAMINHO_BANCO_LOCAL;

        // Checked before connecting because the SQLite driver creates a new empty file when the
        // path does not exist.
        if (!new File(CAMINHO_BANCO_LOCAL).isFile()) {
            return null;
        }

        try {
            // Loads the driver explicitly. If it is not on the classpath, the catch block returns
            // null.
            Class.forName(driver);
            conexao = DriverManager.getConnection(url);
            // Both schema checks run on every open, before the caller gets the connection. Each
            // one checks for its columns first, so running them again adds nothing.
            garantirCamposClientes(conexao);
            garantirCampoClienteNasVendas(conexao);
            return conexao;
        } catch (Exception e) {
            // Closing on failure releases the database file. Any error then gives null, just like
            // a missing file.
            if (conexao != null) {
                try { conexao.close(); } catch (SQLException ignorado) { }
            }
            return null;
        }
    }

    /**
     * Garante os campos de WhatsApp e observação na tabela de clientes,
     * adicionando-os em bancos que ainda não os têm.
     *
     * @param conexao conexão SQLite ativa
     * @throws SQLException quando a estrutura não pode ser consultada ou alterada
     */
    private static void garantirCamposClientes(Connection conexao) throws SQLException {
        boolean possuiWhatsapp = false;
        boolean possuiObservacao = false;

        try (Statement declaracao = conexao.createStatement();
             ResultSet colunas = declaracao.executeQuery("PRAGMA table_info(tbclientes)")) {
            while (colunas.next()) {
                String nomeColuna = colunas.getString("name");

                // Names are compared without regard to case, as SQLite itself treats column names.
                if ("whatsappcli".equalsIgnoreCase(nomeColuna)) {
                    possuiWhatsapp = true;
                }

                if ("obscli".equalsIgnoreCase(nomeColuna)) {
                    possuiObservacao = true;
                }
            }
        }

        try (Statement declaracao = conexao.createStatement()) {
            // The new columns are nullable TEXT, so existing rows get NULL in them.
            if (!possuiWhatsapp) {
                declaracao.executeUpdate(
                        "ALTER TABLE tbclientes ADD COLUMN whatsappcli TEXT");
            }

            if (!possuiObservacao) {
                declaracao.executeUpdate(
                        "ALTER TABLE tbclientes ADD COLUMN obscli TEXT");
            }
        }
    }

    /**
     * Garante a coluna idcli de vínculo entre venda e cliente, quando a
     * tabela tbvendas existe.
     *
     * @param conexao conexão SQLite ativa
     * @throws SQLException quando a tabela não puder ser consultada ou alterada
     */
    private static void garantirCampoClienteNasVendas(Connection conexao) throws SQLException {
        // Unlike the client table, a missing tbvendas is accepted, and the method simply returns.
        boolean existeTabelaVendas = false;
        boolean existeColunaCliente = false;

        try (Statement declaracao = conexao.createStatement();
             ResultSet tabela = declaracao.executeQuery(
                     "SELECT name FROM sqlite_master WHERE type='table' AND name='tbvendas'")) {
            // next() is true only if sqlite_master lists a table with that exact name.
            existeTabelaVendas = tabela.next();
        }

        if (!existeTabelaVendas) {
            return;
        }

        try (Statement declaracao = conexao.createStatement();
             ResultSet colunas = declaracao.executeQuery("PRAGMA table_info(tbvendas)")) {
            while (colunas.next()) {
                if ("idcli".equalsIgnoreCase(colunas.getString("name"))) {
                    existeColunaCliente = true;
                    break;
                }
            }
        }

        // Existing sales get a NULL idcli. SQLite enforces the REFERENCES clause only when foreign
        // keys are switched on for the connection.
        if (!existeColunaCliente) {
            try (Statement declaracao = conexao.createStatement()) {
                declaracao.executeUpdate(
                        "ALTER TABLE tbvendas ADD COLUMN idcli INTEGER REFERENCES tbclientes(idcli)");
            }
        }
    }
}
