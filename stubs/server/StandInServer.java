// Stand-in for TextDrive's account server (http://10.0.0.9/reglog.php, /sync.php, /delete.php) and
// its mail server (http://203.0.113.10/mail/textdrive/mailer.php). The real servers can't be had
// here. This one answers the same plain-HTTP GET requests with short plain-text bodies (HTTP 200)
// that the app's Networking class shows in its popups.
//
// Run:   java stubs/server/StandInServer.java PORT [DATA_DIR]   (JDK 17 single-file launcher)
//        DATA_DIR defaults to target/stand-in-server. It holds accounts.txt and messages.txt.
// Tests: HttpServer s = StandInServer.start(0, dir); ... s.stop(0);   (port 0 = any free port)
// The server binds to 127.0.0.1 only and uses nothing outside the JDK.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class StandInServer {
    static final Pattern HASH = Pattern.compile("[0-9a-f]{80}"); // two lowercase SHA-1 hex digests
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");
    static final int FLOOD_MAX = 5;              // reglog requests allowed per client...
    static final long FLOOD_WINDOW_MS = 10_000;  // ...within this many milliseconds

    private final Path accountsFile, messagesFile;
    private final Set<String> accounts = new LinkedHashSet<>();
    private final Map<InetAddress, Deque<Long>> reglogTimes = new HashMap<>();

    private StandInServer(Path dataDir) throws IOException {
        Files.createDirectories(dataDir);
        accountsFile = dataDir.resolve("accounts.txt");
        messagesFile = dataDir.resolve("messages.txt");
        if (Files.exists(accountsFile))
            for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8))
                if (!line.isBlank()) accounts.add(line.trim());
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) and returns it; stop it with stop(0). */
    public static HttpServer start(int port, Path dataDir) throws IOException {
        StandInServer s = new StandInServer(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", s::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/server/StandInServer.java PORT [DATA_DIR]");
            System.exit(2);
        }
        Path dir = Path.of(args.length > 1 ? args[1] : "target/stand-in-server");
        HttpServer server = start(Integer.parseInt(args[0]), dir);
        System.out.println("StandInServer listening on http://127.0.0.1:" + server.getAddress().getPort()
                + "/ with data in " + dir.toAbsolutePath());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String reply;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            switch (path) {
                case "/reglog.php" -> reply = reglog(ex.getRemoteAddress().getAddress(), q.get("x"));
                case "/sync.php" -> reply = sync(q.get("x"), q.get("t"));
                case "/delete.php" -> reply = delete(q.get("x"));
                case "/mail/textdrive/mailer.php" -> reply = mail(q);
                default -> { status = 404; reply = "Not found."; }
            }
        } catch (IllegalArgumentException badEncoding) { // broken %-escapes that got past HttpServer
            reply = "Malformed request, stop messing.";
        } catch (IOException e) {
            status = 500;
            reply = "Server error: " + e.getMessage();
        }
        System.out.printf("%s %s %s %s -> %d %s%n", LocalDateTime.now().withNano(0),
                ex.getRemoteAddress().getAddress().getHostAddress(), ex.getRequestMethod(),
                ex.getRequestURI(), status, reply);
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private String reglog(InetAddress client, String x) throws IOException {
        long now = System.currentTimeMillis();
        Deque<Long> times = reglogTimes.computeIfAbsent(client, k -> new ArrayDeque<>());
        while (!times.isEmpty() && now - times.peekFirst() >= FLOOD_WINDOW_MS) times.removeFirst();
        times.addLast(now);
        if (times.size() > FLOOD_MAX) return "Too many requests, flood protection. Try again in a few seconds.";
        if (x == null || !HASH.matcher(x).matches()) return "Invalid account hash, stop messing.";
        if (accounts.contains(x)) return "Logged in.";
        accounts.add(x);
        saveAccounts();
        return "Account registered.";
    }

    private String sync(String x, String t) {
        if (x == null || !HASH.matcher(x).matches()) return "Invalid account hash, stop messing.";
        if (!"g".equals(t)) return "Unknown sync type.";
        return accounts.contains(x) ? "Synced." : "No such account.";
    }

    private String delete(String x) throws IOException {
        if (x == null || !HASH.matcher(x).matches()) return "Invalid account hash, stop messing.";
        if (!accounts.remove(x)) return "No such account.";
        saveAccounts();
        return "Account deleted.";
    }

    private String mail(Map<String, String> q) throws IOException {
        String name = q.getOrDefault("name", "").trim(), email = q.getOrDefault("email", "").trim();
        String content = q.getOrDefault("content", ""), extra = q.getOrDefault("extra", "");
        if (!EMAIL.matcher(email).matches()) return "Please enter a valid email address.";
        // The app wraps the content in "_nl_" line markers, so strip those before the emptiness check.
        if (name.isEmpty() || content.replace("_nl_", "").isBlank())
            return "Please fill in your name and a message.";
        // One tab-separated message per line: real line breaks become the app's own "_nl_" marker.
        String record = Stream.of(LocalDateTime.now().withNano(0).toString(), name, email, content, extra)
                .map(f -> f.replaceAll("\r?\n|\r", "_nl_").replace('\t', ' '))
                .collect(Collectors.joining("\t", "", System.lineSeparator()));
        Files.writeString(messagesFile, record, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "Thank you, your message was sent.";
    }

    private void saveAccounts() throws IOException {
        Files.write(accountsFile, accounts, StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        raw = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8); // unescaped UTF-8
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            params.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
