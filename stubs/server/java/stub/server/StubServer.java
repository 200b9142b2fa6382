// Stand-in for the university's attendance server, for tests and local runs: it serves the endpoints the app
// calls (/sac/sacApp2/*.do, the central university list and the time endpoint) from in-memory data loaded from
// stubs/server/seed.json. Results are computed from the request and the stored data; nothing here is the real
// server or talks to one.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Core: the HTTP server, form parsing, the JSON answer and the token/hmac checks. The endpoints live in one
 * handler class per area, each registering its routes here.
 */
public class StubServer {

    /** One endpoint: request in, JSON answer out (errors by throwing {@link ApiError}). */
    interface Endpoint {
        JSONObject handle(Request request) throws Exception;
    }

    /** A refused request: answered as {"result": result, "value": value}. */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int result;
        final String value;

        ApiError(int result, String value) {
            super(value);
            this.result = result;
            this.value = value;
        }

        ApiError(String value) {
            this(0, value);
        }
    }

    /** A parsed request: the form (and query) parameters. */
    static class Request {
        final Map<String, String> params;

        Request(Map<String, String> params) {
            this.params = params;
        }

        /** The parameter, trimmed; "" when absent. */
        String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        /** The parameter as an int, or def when absent or not a number. */
        int intParam(String name, int def) {
            try {
                return Integer.parseInt(param(name));
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    static final String APP_PREFIX = "/sac/sacApp2/";
    static final String UNIV_LIST_PATH = "/central/univList.do";
    static final String TIME_PATH = "/api/date/get.do";

    private final Data data;
    private final HttpServer http;
    private final Map<String, Endpoint> routes = new HashMap<>();
    private final Map<String, Boolean> errorInResultMsgCd = new HashMap<>();

    public static StubServer start() {
        try {
            StubServer server = new StubServer(Data.load(Paths.get("stubs", "server", "seed.json")));
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StubServer(Data data) throws IOException {
        this.data = data;
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.http.createContext("/", this::serve);
        for (Data.University u : data.universities) {
            u.url = baseUrl();
        }
        new LoginHandlers(this).register();
        new LectureHandlers(this).register();
        new ViewingHandlers(this).register();
        new ClickerHandlers(this).register();
        new QnaHandlers(this).register();
        new PushHandlers(this).register();
        new UnivListHandler(this).register();
        new TimeHandler(this).register();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/sac"; the app appends "/sacApp2/xxx.do". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/sac";
    }

    public String univListUrl() {
        return "http://127.0.0.1:" + port() + UNIV_LIST_PATH;
    }

    public String timeUrl() {
        return "http://127.0.0.1:" + port() + TIME_PATH;
    }

    public Data data() {
        return data;
    }

    public void stop() {
        http.stop(0);
    }

    // ---- routing -----------------------------------------------------------------------------------------

    /** An app endpoint under /sac/sacApp2/. */
    void route(String name, Endpoint endpoint) {
        routes.put(APP_PREFIX + name, endpoint);
    }

    /** An app endpoint whose reader takes its error code from "result_msg_cd" (selectYearTerm.do). */
    void routeWithResultMsgCd(String name, Endpoint endpoint) {
        route(name, endpoint);
        errorInResultMsgCd.put(APP_PREFIX + name, true);
    }

    void routePath(String path, Endpoint endpoint) {
        routes.put(path, endpoint);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject answer;
        try {
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            Request request = new Request(params);
            Endpoint endpoint = routes.get(path);
            if (endpoint == null) {
                answer = error(path, new ApiError("error.api.not_found"));
                send(exchange, 404, answer);
            } else {
                synchronized (data) {
                    try {
                        answer = endpoint.handle(request);
                    } catch (ApiError e) {
                        answer = error(path, e);
                    }
                }
                send(exchange, 200, answer);
            }
        } catch (Exception e) {
            System.err.println("stub server: " + path + ": " + e);
            e.printStackTrace();
            try {
                send(exchange, 500, error(path, new ApiError("error.api.system_err")));
            } catch (Exception ignored) {
                exchange.close();
            }
        }
    }

    private JSONObject error(String path, ApiError e) {
        try {
            JSONObject o = new JSONObject().put("result", e.result).put("value", e.value);
            if (errorInResultMsgCd.containsKey(path)) {
                o.put("result_msg_cd", e.value);
            }
            return o;
        } catch (org.json.JSONException x) {
            throw new IllegalStateException(x);
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Form-encoded "a=1&b=2&" (Volley ends with '&'); empty pieces are skipped, bad escapes kept as sent. */
    static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String piece : form.split("&")) {
            if (piece.isEmpty()) {
                continue;
            }
            int eq = piece.indexOf('=');
            String name = eq < 0 ? piece : piece.substring(0, eq);
            String value = eq < 0 ? "" : piece.substring(eq + 1);
            into.put(decode(name), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // ---- answers and checks used by the handlers ---------------------------------------------------------

    /** {"result": 1, "value": value}. */
    static JSONObject ok(Object value) throws org.json.JSONException {
        return result(1, value);
    }

    static JSONObject result(int result, Object value) throws org.json.JSONException {
        return new JSONObject().put("result", result).put("value", value);
    }

    /** Refuses the request unless its hmac is good (error.api.invalid_hmac). */
    void requireHmac(Request request) {
        if (!data.checkHmac(request.param("hmac"))) {
            throw new ApiError("error.api.invalid_hmac");
        }
    }

    /** Checks hmac and token; the student the token belongs to (error.api.tokeninvalid when unknown). */
    Data.Student requireStudent(Request request) {
        requireHmac(request);
        Data.Student student = data.studentForToken(request.param("token"));
        if (student == null) {
            throw new ApiError("error.api.tokeninvalid");
        }
        return student;
    }
}
