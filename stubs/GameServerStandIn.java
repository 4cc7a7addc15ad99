// STAND-IN for the game server's services, which can't be had here: the accounts service (:40748),
// CodeGate (:40530), the bridge (:40592) and the game port (:25666), all on 127.0.0.1. Only the
// routes the launcher calls, plus an operator route; state lives in memory and every answer is
// computed from what was sent. Run from the project root:
//   java stubs/GameServerStandIn.java <modpack folder> [<game files folder>]
// The modpack is published once at start (manifest with SHA-256); files are served as they are.
// Settings (environment): STANDIN_DISCORD_APP_ID (app id for /api/v1/presence, default 0).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServerStandIn {
    static final String HOST = "127.0.0.1";
    static final char[] PASSWORD = "stellar-standin".toCharArray();
    static final long CODE_TTL = 10 * 60_000L;
    static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final SecureRandom RANDOM = new SecureRandom();

    static class Account {
        String name;
        String password;
        long id;
        int codesLeft = 20;
        boolean consent;
        String requestId;
        boolean extended;
        String scanStatus = "none";
        String decision = "";
        long decisionAt;
    }

    static class Code {
        Account account;
        String code, sessionId, control;
        long expiresAt;
    }

    static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    static final Map<String, Account> TOKENS = new ConcurrentHashMap<>();
    static final Map<String, Code> CODES = new ConcurrentHashMap<>();
    static final AtomicInteger ONLINE = new AtomicInteger();
    static final List<String> MANIFEST = new ArrayList<>();
    static Path modpack, gameFiles;

    public static void main(String[] args) throws Exception {
        modpack = Path.of(args.length > 0 ? args[0] : "stubs/modpack").toAbsolutePath().normalize();
        gameFiles = Path.of(args.length > 1 ? args[1] : "target/standin-game").toAbsolutePath().normalize();
        publish();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(
                System.getProperty("standin.keystore", "stubs/standin.p12")))) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        String alias = ks.aliases().nextElement();
        System.out.println("pin " + HexFormat.of().withUpperCase().formatHex(MessageDigest
                .getInstance("SHA-256").digest(ks.getCertificate(alias).getEncoded())));

        HttpServer accounts = server(ssl, 40748);
        accounts.createContext("/api/v1/auth/", GameServerStandIn::auth);
        accounts.createContext("/api/v1/presence", x -> {
            Account a = account(x);
            if (a != null) reply(x, 200, json("discordApplicationId",
                    Long.parseLong(System.getenv().getOrDefault("STANDIN_DISCORD_APP_ID", "0"))));
        });
        HttpServer codegate = server(ssl, 40530);
        codegate.createContext("/api/v1/code/", GameServerStandIn::code);
        HttpServer bridge = server(ssl, 40592);
        bridge.createContext("/api/v1/status", x -> reply(x, 200,
                json("onlinePlayers", ONLINE.get(), "maxPlayers", 20)));
        bridge.createContext("/api/v1/manifest", x -> reply(x, 200,
                "{\"gameVersion\":\"1.20.1\",\"loader\":\"forge\",\"files\":["
                        + String.join(",", MANIFEST) + "]}"));
        bridge.createContext("/files/", x -> serve(x, modpack, "/files/"));
        bridge.createContext("/game/", x -> serve(x, gameFiles, "/game/"));
        bridge.createContext("/api/v1/integrity/", GameServerStandIn::integrity);
        bridge.createContext("/operator/", GameServerStandIn::operator);
        for (HttpServer s : List.of(accounts, codegate, bridge)) s.start();

        ServerSocket game = new ServerSocket();
        game.bind(new InetSocketAddress(HOST, 25666));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = game.accept();
                    new Thread(() -> hold(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.start();
        System.out.println("ready: modpack " + modpack + ", " + MANIFEST.size() + " files");
    }

    /** The manifest entries of every file under the modpack folder, hashed now. */
    static void publish() throws Exception {
        if (!Files.isDirectory(modpack)) return;
        try (Stream<Path> walk = Files.walk(modpack)) {
            for (Path p : walk.filter(Files::isRegularFile).sorted().toList()) {
                String rel = modpack.relativize(p).toString();
                String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(Files.readAllBytes(p)));
                MANIFEST.add(json("name", p.getFileName().toString(), "path", rel, "sha256", sha,
                        "url", new URI(null, null, "files/" + rel, null).toASCIIString()));
            }
        }
    }

    static HttpServer server(SSLContext ssl, int port) throws IOException {
        HttpsServer s = HttpsServer.create(new InetSocketAddress(HOST, port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool());
        return s;
    }

    static void hold(Socket s) {
        ONLINE.incrementAndGet();
        try (s; InputStream in = s.getInputStream()) {
            while (in.read() >= 0) {
            }
        } catch (IOException ignored) {
        } finally {
            ONLINE.decrementAndGet();
        }
    }

    static void auth(HttpExchange x) throws IOException {
        Map<String, String> f = form(body(x));
        String name = f.getOrDefault("username", ""), password = f.getOrDefault("password", "");
        String key = name.toLowerCase();
        Account a = ACCOUNTS.get(key);
        if (x.getRequestURI().getPath().endsWith("/register")) {
            if (!name.matches("[A-Za-z0-9_]{3,16}") || password.length() < 4) {
                reply(x, 400, json("message", "Некорректный ник или пароль"));
                return;
            }
            Account fresh = new Account();
            fresh.name = name;
            fresh.password = password;
            synchronized (ACCOUNTS) {
                a = ACCOUNTS.putIfAbsent(key, fresh);
                fresh.id = ACCOUNTS.size();
            }
            if (a != null) {
                reply(x, 409, json("message", "Ник уже занят"));
                return;
            }
            a = fresh;
        } else if (a == null || !a.password.equals(password)) {
            reply(x, 401, json("message", "Неверный ник или пароль"));
            return;
        }
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, a);
        System.out.println("accounts " + x.getRequestURI().getPath() + " " + a.name);
        reply(x, 200, json("token", token, "stellarId", a.id, "username", a.name));
    }

    static void code(HttpExchange x) throws IOException {
        String action = x.getRequestURI().getPath().substring("/api/v1/code/".length());
        if (action.equals("create")) {
            Account a = account(x);
            if (a == null) return;
            synchronized (a) {
                if (a.codesLeft <= 0) {
                    reply(x, 429, json("message", "Лимит кодов исчерпан"));
                    return;
                }
                a.codesLeft--;
            }
            Code c = new Code();
            c.account = a;
            StringBuilder sb = new StringBuilder("ST");
            for (int i = 0; i < 20; i++)
                sb.append(i % 5 == 0 ? "-" : "").append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
            c.code = sb.toString();
            c.sessionId = UUID.randomUUID().toString();
            c.control = UUID.randomUUID().toString();
            c.expiresAt = System.currentTimeMillis() + CODE_TTL;
            CODES.put(c.sessionId, c);
            System.out.println("codegate create " + a.name + " " + c.code);
            reply(x, 200, json("username", a.name, "code", c.code, "sessionId", c.sessionId,
                    "controlToken", c.control, "expiresAt", c.expiresAt, "remaining", a.codesLeft));
            return;
        }
        Code c = CODES.get(field(body(x), "sessionId"));
        if (c == null || !("Bearer " + c.control).equals(x.getRequestHeaders().getFirst("Authorization"))
                || c.expiresAt < System.currentTimeMillis()
                || !(action.equals("heartbeat") || action.equals("revoke"))) {
            reply(x, 404, json("message", "Код не найден"));
            return;
        }
        if (action.equals("revoke")) CODES.remove(c.sessionId);
        else c.expiresAt = System.currentTimeMillis() + CODE_TTL;
        System.out.println("codegate " + action + " " + c.account.name + " " + c.code);
        reply(x, 200, json("code", c.code, "expiresAt", c.expiresAt));
    }

    static void integrity(HttpExchange x) throws IOException {
        Account a = account(x);
        if (a == null) return;
        String action = x.getRequestURI().getPath().substring("/api/v1/integrity/".length());
        String body = body(x);
        synchronized (a) {
            switch (action) {
                case "consent" -> {
                    a.consent = "true".equals(form(body).get("consent"));
                    System.out.println("integrity consent " + a.name + " " + a.consent);
                    reply(x, 200, json("consent", a.consent));
                }
                case "poll" -> reply(x, 200, json("requestId", a.requestId == null ? "" : a.requestId,
                        "status", a.scanStatus, "extended", a.extended,
                        "decision", a.decision, "decisionAt", a.decisionAt));
                case "report" -> {
                    if (a.requestId == null || !a.requestId.equals(field(body, "requestId"))) {
                        reply(x, 404, json("message", "Запрос проверки не найден"));
                        return;
                    }
                    a.scanStatus = field(body, "status");
                    System.out.println("integrity report " + a.name + " " + a.requestId + " "
                            + a.scanStatus + " findings=" + (body.split("\"signatureId\"", -1).length - 1));
                    System.out.println(body);
                    reply(x, 200, json("status", a.scanStatus));
                }
                default -> reply(x, 404, json("message", "Нет такого пути"));
            }
        }
    }

    /**
     * POST /operator/scan?user=NICK[&extended=true] queues a scan request;
     * POST /operator/decision?user=NICK&decision=WORD sets a decision.
     */
    static void operator(HttpExchange x) throws IOException {
        body(x);
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        Account a = ACCOUNTS.get(q.getOrDefault("user", "").toLowerCase());
        if (a == null) {
            reply(x, 404, json("message", "Нет такого игрока"));
            return;
        }
        synchronized (a) {
            String path = x.getRequestURI().getPath();
            if (path.equals("/operator/scan")) {
                a.requestId = UUID.randomUUID().toString();
                a.extended = "true".equals(q.get("extended"));
                a.scanStatus = "pending";
            } else if (path.equals("/operator/decision")) {
                a.decision = q.getOrDefault("decision", "");
                a.decisionAt = System.currentTimeMillis();
            } else {
                reply(x, 404, json("message", "Нет такого пути"));
                return;
            }
            System.out.println("operator " + x.getRequestURI());
            reply(x, 200, json("requestId", a.requestId, "status", a.scanStatus,
                    "extended", a.extended, "decision", a.decision));
        }
    }

    static void serve(HttpExchange x, Path root, String prefix) throws IOException {
        Path p = root.resolve(x.getRequestURI().getPath().substring(prefix.length())).normalize();
        if (!p.startsWith(root) || !Files.isRegularFile(p)) {
            reply(x, 404, json("message", "Нет такого файла"));
            return;
        }
        x.sendResponseHeaders(200, Files.size(p));
        try (var out = x.getResponseBody()) {
            Files.copy(p, out);
        }
    }

    /** The account of the Bearer token; otherwise answers 401 and gives null. */
    static Account account(HttpExchange x) throws IOException {
        String h = x.getRequestHeaders().getFirst("Authorization");
        Account a = h == null || !h.startsWith("Bearer ") ? null : TOKENS.get(h.substring(7));
        if (a == null) reply(x, 401, json("message", "Нужен вход в Stellar Account"));
        return a;
    }

    static String body(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null && !s.isBlank())
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return m;
    }

    /** A string field of a flat JSON body. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /** A flat JSON object from key, value pairs; strings are quoted, numbers and booleans not. */
    static String json(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append(quote(kv[i])).append(':');
            sb.append(kv[i + 1] instanceof Number || kv[i + 1] instanceof Boolean
                    ? kv[i + 1] : quote(kv[i + 1]));
        }
        return sb.append('}').toString();
    }

    static String quote(Object o) {
        return "\"" + String.valueOf(o).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange x, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, b.length);
        try (var out = x.getResponseBody()) {
            out.write(b);
        }
    }
}
