/*
 * Stand-in for the licence server, which is not rebuilt here. It listens on 127.0.0.1, serves the
 * ver2 auth path and the v1 renew path, reads the posted form and always refuses, in each path's own
 * JSON form (status 0). Other paths answer 404. CertManager reaches it when the system property
 * cert.server holds address().
 */
package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class LicenseServer {
    public static final String AUTH_PATH = "/~user/auth";
    public static final String RENEW_PATH = "/anypad/adIdNumberRenew";

    private final HttpServer server;
    private volatile Map<String, String> lastForm = null;

    /// port 0 takes a free one.
    public LicenseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(AUTH_PATH, exchange -> refuse(exchange,
                "{\"result\":{\"status\":\"0\",\"period\":\"\",\"msg\":\"refused\"}}"));
        server.createContext(RENEW_PATH, exchange -> refuse(exchange,
                "{\"header\":{\"status\":\"0\",\"msg\":\"refused\"}}"));
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /// The form of the last request, or null before the first.
    public Map<String, String> lastForm() {
        return lastForm;
    }

    public void stop() {
        server.stop(0);
    }

    private void refuse(HttpExchange exchange, String answer) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        lastForm = form;
        System.out.println("licence server " + exchange.getRequestURI().getPath() + " " + form + ": refused");

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
