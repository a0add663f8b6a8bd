/*
 * Stand-in for the camera server that Cameras browses (the real one can't be had here): a small HTTP
 * or HTTPS server on the JDK's com.sun.net.httpserver that serves the .mp4 recordings of a folder.
 * login.php, logout.php, an index of the recordings, play.php and live.php pages, and each recording's
 * address redirecting to /files/<path>, where its bytes are served.
 *
 * Start: java stubs/CameraServer.java <folder> <port> <user> <password> [<keystore.p12> <storepass>]
 * stubs/localhost.p12 (store password "cameras") is a self-signed certificate for the HTTPS mode.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CameraServer {
    private final File folder;
    private final String user, password;
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());
    private HttpServer server;
    /** When set, a file's second half is sent only once it is counted down. */
    public volatile CountDownLatch hold;

    public CameraServer(File folder, String user, String password) {
        this.folder = folder;
        this.user = user;
        this.password = password;
    }

    /** Starts on a loopback port (0: any free one); over HTTPS when a PKCS12 keystore is given. */
    public int start(int port, File keystore, String storePassword) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (keystore == null) {
            server = HttpServer.create(address, 0);
        } else {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, storePassword.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, storePassword.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                sendFile(ex, new File(folder, path.substring("/files/".length())));
            } else if (path.endsWith("/login.php")) {
                login(ex);
            } else if (!sessions.contains(session(ex))) {
                redirect(ex, "/login.php");
            } else if (path.endsWith("/logout.php")) {
                sessions.remove(session(ex));
                send(ex, 200, "<html><body>Logged out</body></html>");
            } else if (path.endsWith(".mp4")) {
                redirect(ex, "/files" + path);
            } else if (path.endsWith(".mp4.jpg")) {
                sendFile(ex, new File(folder, path.substring(1)));
            } else if (path.endsWith("/play.php")) {
                send(ex, 200, "<html><body><video controls src=\"/" + query(ex).get("file") + "\"></video></body></html>");
            } else if (path.endsWith("/live.php")) {
                send(ex, 200, "<html><body>Live: camera " + query(ex).get("cam") + "</body></html>");
            } else if (path.equals("/")) {
                send(ex, 200, index());
            } else {
                send(ex, 404, "Not found");
            }
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex) throws IOException {
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (user.equals(form.get("user")) && password.equals(form.get("pass"))) {
                String id = UUID.randomUUID().toString();
                sessions.add(id);
                ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; Path=/");
                redirect(ex, "/");
                return;
            }
        }
        send(ex, 200, "<html><body><form method=\"post\" action=\"login.php\">" +
                "<input name=\"user\"><input type=\"password\" name=\"pass\">" +
                "<input type=\"submit\" name=\"submit\" value=\"submit\"></form></body></html>");
    }

    private String index() throws IOException {
        StringBuilder html = new StringBuilder("<html><body><a href=\"live.php?cam=1\">Live</a>\n");
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            files.map(p -> folder.toPath().relativize(p).toString().replace(File.separatorChar, '/'))
                    .filter(p -> p.endsWith(".mp4")).sorted()
                    .forEach(p -> html.append("<a href=\"play.php?file=").append(p).append("\"><img src=\"")
                            .append(p).append(".jpg\"></a>\n"));
        }
        return html.append("</body></html>").toString();
    }

    private void sendFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "Not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes, 0, bytes.length / 2);
        out.flush();
        CountDownLatch latch = hold;
        if (latch != null) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private static String session(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        return cookies == null ? null : parse(cookies.replace("; ", "&")).get("PHPSESSID");
    }

    private static Map<String, String> query(HttpExchange ex) {
        String query = ex.getRequestURI().getRawQuery();
        return parse(query == null ? "" : query);
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> map = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    public static void main(String[] args) throws Exception {
        CameraServer camera = new CameraServer(new File(args[0]), args[2], args[3]);
        int port = camera.start(Integer.parseInt(args[1]), args.length > 5 ? new File(args[4]) : null,
                args.length > 5 ? args[5] : null);
        System.out.println("Camera server on port " + port + ", serving " + args[0]);
    }
}
