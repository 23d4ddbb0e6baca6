package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's news server, which can't be had: a small HTTP server on a free port of
 * 127.0.0.1 under /Website/. Its state lives in memory, seeded from news-data.json beside it; the
 * routes of each area (registered in routes()) do the real work on that state and answer in the
 * envelope the app's ApiTask reads: {"status","code","reason", ...payload}. Images and other
 * files are served under files/ (at the root or below /Website/) from the folder files/ beside it.
 */
public class NewsServer {
    /** One route: reads the call, answers the payload (or throws Failure). */
    public interface Route {
        JSONObject handle(Call call) throws Exception;
    }

    /** A refusal with the server's code and reason. */
    public static class Failure extends Exception {
        final int code;

        public Failure(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    /** The state: the data file's object, changed in place by the routes. */
    public final JSONObject data;
    /** Files the app uploaded, served as files/<name> like those of the folder. */
    public final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private HttpServer http;

    public NewsServer() throws Exception {
        try (InputStream in = NewsServer.class.getResourceAsStream("news-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        routes();
    }

    private void routes() {
        CoreRoutes.register(this);
        MessageRoutes.register(this);
        ListRoutes.register(this);
        FindRoutes.register(this);
        ChannelRoutes.register(this);
        ArticleRoutes.register(this);
        AccountRoutes.register(this);
        MediaRoutes.register(this);
        UserRoutes.register(this);
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Starts on a free port; returns the host to give ApiConfig.setApiHost. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.start();
        return url("");
    }

    /** A file of the server (files/x) as the full URL the app fetches; full URLs stay. */
    public String url(String path) {
        return path.startsWith("http") ? path : "http://127.0.0.1:" + http.getAddress().getPort() + "/Website/" + path;
    }

    /** The one rule for every address the app receives: a file of this server (files/x) as its full URL. */
    private Object full(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            List<String> keys = new ArrayList<>();
            ((JSONObject) v).keys().forEachRemaining(keys::add);
            for (String k : keys) {
                ((JSONObject) v).put(k, full(((JSONObject) v).get(k)));
            }
        } else if (v instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) v).length(); i++) {
                ((JSONArray) v).put(i, full(((JSONArray) v).get(i)));
            }
        }
        return v instanceof String && ((String) v).startsWith("files/") ? url((String) v) : v;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json; charset=utf-8";
        Call call = new Call(exchange);
        try {
            String name = path.startsWith("/Website/") ? path.substring(9) : path.substring(1);
            if (name.equals("image.php") && call.param("url") != null) {
                name = call.param("url"); // the image proxy: url is files/<name>
            }
            if (name.startsWith("files/")) {
                InputStream in = uploads.containsKey(name) ? new java.io.ByteArrayInputStream(uploads.get(name))
                        : NewsServer.class.getResourceAsStream(name);
                if (in == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                body = in.readAllBytes();
                in.close();
                type = "application/octet-stream";
            } else {
                Route route = routes.get(name);
                if (route == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                JSONObject answer = route.handle(call);
                if (answer == null) {
                    answer = new JSONObject();
                }
                answer = (JSONObject) full(new JSONObject(answer.toString()));
                answer.put("status", "success").put("code", 0).put("reason", "");
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure f) {
            body = failure(f.code, f.getMessage());
        } catch (Exception e) {
            body = failure(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        if (call.newCookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + call.newCookie + "; Path=/");
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] failure(int code, String reason) {
        try {
            return new JSONObject().put("status", "failure").put("code", code).put("reason", reason)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One request: its fields (query and form body) and its session. */
    public class Call {
        final HttpExchange exchange;
        final Map<String, String> params = new LinkedHashMap<>();
        String newCookie = null;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            parse(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(out);
            parse(out.toString(StandardCharsets.UTF_8));
        }

        private void parse(String s) {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.merge(k, v, (a, b) -> a + "," + b);
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        public int intParam(String name, int def) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v);
        }

        /** The signed-in user of this call's session, or null. */
        public JSONObject user() {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                for (String part : cookie.split(";")) {
                    String p = part.trim();
                    if (p.startsWith("JSESSIONID=")) {
                        return sessions.get(p.substring(11));
                    }
                }
            }
            return null;
        }

        public JSONObject requireUser() throws Failure {
            JSONObject user = user();
            if (user == null) {
                throw new Failure(40, "not signed in");
            }
            return user;
        }

        /** Signs this call's answer in as user: a new session cookie. */
        public void signIn(JSONObject user) {
            newCookie = UUID.randomUUID().toString().replace("-", "");
            sessions.put(newCookie, user);
        }
    }

    /** The array under key, created empty when the data has none. */
    public static JSONArray array(JSONObject o, String key) throws org.json.JSONException {
        JSONArray a = o.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            o.put(key, a);
        }
        return a;
    }

    /** The element of a whose field key equals value, or null. */
    public static JSONObject find(JSONArray a, String key, String value) {
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && value != null && value.equals(o.optString(key))) {
                return o;
            }
        }
        return null;
    }
}
