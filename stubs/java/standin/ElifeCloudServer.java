/*
 * Stand-in for the eLife ("CyuLife") partner cloud that CyuLifeApi talks to. HTTP on 127.0.0.1:
 *   GET /api/camera/list?secretKey=K          -> {"ret":0,"camera_list":[{"id":..,"name":..}]}
 *   GET /api/camera/add?secretKey=K&id=U&name=N -> {"ret":0}
 *   GET /api/camera/auth?secretKey=K&id=U     -> {"ret":0} when U is on K's list, else {"ret":2}
 * A request without secretKey (or without id for add/auth) gets {"ret":1}. Cameras are kept per
 * secretKey in memory, in the order they were added.
 *
 * Run: java -cp target/classes:<deps> standin.ElifeCloudServer <port> [secretKey=uid:name,uid:name]...
 * The app finds it through the launch intent's "host" extra (http://127.0.0.1:<port>) with the
 * "secretKey" extra naming the list.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves a small JSON camera registry over the JDK's built-in HTTP server. start binds the
 * loopback socket and routes every path under /api/camera/ to handle, which checks the method and
 * action, decodes the query and answers through reply. The per-key camera maps are the only shared
 * state, and addCamera, hasCamera and cameraList are synchronized on the instance. This lets main
 * seed cameras after start has begun accepting requests without those calls racing request
 * handling.
 */
public class ElifeCloudServer {
    private static final int RET_OK = 0;
    private static final int RET_BAD_REQUEST = 1;
    private static final int RET_NOT_AUTHORISED = 2;

    private final HttpServer mServer;
    /** secretKey -> (camera id -> name), insertion ordered. */
    private final Map<String, Map<String, String>> mCameras = new HashMap<>();

    private ElifeCloudServer(HttpServer server) {
        mServer = server;
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static ElifeCloudServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            final ElifeCloudServer server = new ElifeCloudServer(http);
            http.createContext("/api/camera/", new HttpHandler() {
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

    /** Adds a camera to a key's list, or renames it when it is already there. */
    public synchronized void addCamera(String secretKey, String id, String name) {
        Map<String, String> list = mCameras.get(secretKey);
        if (list == null) {
            list = new LinkedHashMap<>();
            mCameras.put(secretKey, list);
        }
        list.put(id, name == null ? "" : name);
    }

    private synchronized boolean hasCamera(String secretKey, String id) {
        Map<String, String> list = mCameras.get(secretKey);
        return list != null && list.containsKey(id);
    }

    private synchronized JSONArray cameraList(String secretKey) {
        JSONArray array = new JSONArray();
        Map<String, String> list = mCameras.get(secretKey);
        if (list != null) {
            for (Map.Entry<String, String> e : list.entrySet()) {
                JSONObject camera = new JSONObject(true);
                camera.put("id", e.getKey());
                camera.put("name", e.getValue());
                array.add(camera);
            }
        }
        return array;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "text/plain", "GET only");
                return;
            }
            String action = exchange.getRequestURI().getPath().substring("/api/camera/".length());
            if (!action.equals("list") && !action.equals("add") && !action.equals("auth")) {
                reply(exchange, 404, "text/plain", "not found");
                return;
            }
            Map<String, String> query;
            try {
                query = parseQuery(exchange.getRequestURI().getRawQuery());
            } catch (IllegalArgumentException e) {
                reply(exchange, 400, "text/plain", "bad query");
                return;
            }
            String key = query.get("secretKey");
            String id = query.get("id");
            JSONObject body = new JSONObject(true);
            if (key == null || key.isEmpty() || (!action.equals("list") && (id == null || id.isEmpty()))) {
                body.put("ret", RET_BAD_REQUEST);
            } else if (action.equals("list")) {
                body.put("ret", RET_OK);
                body.put("camera_list", cameraList(key));
            } else if (action.equals("add")) {
                addCamera(key, id, query.get("name"));
                body.put("ret", RET_OK);
            } else {
                body.put("ret", hasCamera(key, id) ? RET_OK : RET_NOT_AUTHORISED);
            }
            reply(exchange, 200, "application/json; charset=utf-8", body.toJSONString());
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Decoded query parameters; the first occurrence of a name wins. */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!params.containsKey(name)) {
                params.put(name, value);
            }
        }
        return params;
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: standin.ElifeCloudServer <port> [secretKey=uid:name,uid:name]...");
            System.exit(2);
        }
        ElifeCloudServer server = start(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq <= 0) {
                System.err.println("ignored (want secretKey=uid:name,...): " + args[i]);
                continue;
            }
            String key = args[i].substring(0, eq);
            for (String camera : args[i].substring(eq + 1).split(",")) {
                int colon = camera.indexOf(':');
                String id = colon < 0 ? camera : camera.substring(0, colon);
                if (!id.isEmpty()) {
                    server.addCamera(key, id, colon < 0 ? id : camera.substring(colon + 1));
                }
            }
        }
        System.out.println("ElifeCloudServer listening on http://127.0.0.1:" + server.getPort());
    }
}
