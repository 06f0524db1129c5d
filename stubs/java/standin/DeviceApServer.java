/*
 * Stand-in for the camera's own access-point CGI (http://192.168.10.1:8087 on the camera's
 * "ZMD_SAP" network), which SetupStep3Dialog uses to hand the camera the home Wi-Fi details.
 * HTTP on 127.0.0.1: GET /cgi-bin/output.cgi?Username=<ssid>&Password=<pwd>&... answers "OK" when
 * both are non-empty (and remembers them), else "ERROR".
 *
 * Run: java -cp target/classes:<deps> standin.DeviceApServer <port>
 * The app reaches it through the system property zlink.ap=127.0.0.1:<port>.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class DeviceApServer {
    private final HttpServer mServer;
    private volatile String mSsid;
    private volatile String mPassword;

    private DeviceApServer(HttpServer server) {
        mServer = server;
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static DeviceApServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            final DeviceApServer server = new DeviceApServer(http);
            http.createContext("/cgi-bin/output.cgi", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    server.handle(exchange);
                }
            });
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The Wi-Fi name of the last accepted request, or null. */
    public String getSsid() {
        return mSsid;
    }

    /** The Wi-Fi password of the last accepted request, or null. */
    public String getPassword() {
        return mPassword;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String answer = "ERROR";
            if ("GET".equals(exchange.getRequestMethod())
                    && exchange.getRequestURI().getPath().equals("/cgi-bin/output.cgi")) {
                String ssid = param(exchange.getRequestURI().getRawQuery(), "Username");
                String pwd = param(exchange.getRequestURI().getRawQuery(), "Password");
                if (ssid != null && !ssid.isEmpty() && pwd != null && !pwd.isEmpty()) {
                    mSsid = ssid;
                    mPassword = pwd;
                    answer = "OK";
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } finally {
            exchange.close();
        }
    }

    /** The decoded value of the first query parameter called name, or null (also for bad escapes). */
    private static String param(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        try {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return null;
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: standin.DeviceApServer <port>");
            System.exit(2);
        }
        DeviceApServer server = start(Integer.parseInt(args[0]));
        System.out.println("DeviceApServer listening on http://127.0.0.1:" + server.getPort());
    }
}
