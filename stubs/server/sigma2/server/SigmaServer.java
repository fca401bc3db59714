// Local replacement for the app's maintenance server, for tests and runs: an HTTP server on
// 127.0.0.1 (JDK com.sun.net.httpserver + Gson) answering the paths SigmaService declares, from the
// seed data in seed.json; changes stay in memory, per server instance.
package sigma2.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SigmaServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** Header in which the app sends the id of the chosen database (one of /api/dbs). */
    static final String DB_HEADER = "X-Database";
    static final String COOKIE = "SIGMASESSID";

    final List<Map<String, Object>> databases = new ArrayList<>();
    final Map<String, Store> dbs = new LinkedHashMap<>();
    /** session cookie -> user (USUARIO of the usuarios table) */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** uploaded files by path (CAMINHO), served back at that path */
    final Map<String, Arquivo> files = new HashMap<>();
    final List<Route> routes = new ArrayList<>();
    private HttpServer http;
    private ExecutorService pool;

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    static class Route {
        final String method;
        final String[] segs;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.segs = path.substring(1).split("/");
            this.handler = handler;
        }

        /** Literal segments as '0', parameters as '1': the smallest signature is the most literal. */
        String signature() {
            StringBuilder b = new StringBuilder();
            for (String s : segs) b.append(s.startsWith("{") ? '1' : '0');
            return b.toString();
        }
    }

    static class Arquivo {
        final String nome, tipo;
        byte[] bytes;

        Arquivo(String nome, String tipo, byte[] bytes) {
            this.nome = nome;
            this.tipo = tipo;
            this.bytes = bytes;
        }
    }

    /** A raw (non-JSON) answer: a file or text. */
    static class Raw {
        final String tipo;
        final byte[] bytes;

        Raw(String tipo, byte[] bytes) {
            this.tipo = tipo;
            this.bytes = bytes;
        }
    }

    /** One request: path parameters, query, form fields (urlencoded or multipart), files, data set, user. */
    static class Req {
        HttpExchange ex;
        Map<String, String> path = new HashMap<>();
        Map<String, List<String>> query = new HashMap<>(), form = new LinkedHashMap<>();
        List<Arquivo> arquivos = new ArrayList<>();
        Store db;
        String user;

        String q(String k) {
            return last(query.get(k));
        }

        /** A form field; repeated names: the last one wins. */
        String f(String k) {
            return last(form.get(k));
        }

        List<String> fAll(String k) {
            return form.getOrDefault(k, new ArrayList<>());
        }

        String p(String k) {
            return path.get(k);
        }

        private static String last(List<String> l) {
            return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
        }
    }

    /** Starts a server on 127.0.0.1 at the port (0 = a free one). */
    public static SigmaServer start(int port) throws IOException {
        SigmaServer s = new SigmaServer();
        s.load();
        Routes.register(s);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.pool = Executors.newFixedThreadPool(8);
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        SigmaServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Servidor Sigma (substituto local) em http://127.0.0.1:" + s.getPort() + "/");
    }

    /** Copies of the rows a database now holds in a table, for tests. */
    public synchronized List<Map<String, Object>> rows(String db, String table) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : dbs.get(db).t(table)) out.add(new LinkedHashMap<>(row));
        return out;
    }

    /** Ids of the databases /api/dbs lists, in order. */
    public List<String> databaseIds() {
        return new ArrayList<>(dbs.keySet());
    }

    @SuppressWarnings("unchecked")
    private void load() throws IOException {
        Map<String, Object> seed;
        try (InputStream in = SigmaServer.class.getResourceAsStream("/sigma2/server/seed.json")) {
            if (in == null) throw new IOException("sigma2/server/seed.json não está no class path");
            seed = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, Object>>() { }.getType());
        }
        Map<String, List<String>> keys = (Map<String, List<String>>) seed.get("keys");
        Map<String, List<Map<String, Object>>> common = (Map<String, List<Map<String, Object>>>) seed.get("common");
        for (Map<String, Object> d : (List<Map<String, Object>>) seed.get("databases")) {
            databases.add(d);
            Store st = new Store(keys);
            for (Map<String, List<Map<String, Object>>> part : Arrays.asList(common,
                    (Map<String, List<Map<String, Object>>>) seed.get((String) d.get("id")))) {
                for (Map.Entry<String, List<Map<String, Object>>> e : part.entrySet()) {
                    for (Map<String, Object> row : e.getValue()) {
                        Map<String, Object> copy = new LinkedHashMap<>();
                        for (Map.Entry<String, Object> c : row.entrySet()) {
                            Object v = c.getValue();
                            if (v instanceof Double && (Double) v == Math.rint((Double) v)) v = ((Double) v).longValue();
                            copy.put(c.getKey(), v);
                        }
                        st.t(e.getKey()).add(copy);
                    }
                }
            }
            dbs.put((String) d.get("id"), st);
        }
    }

    void route(String method, String path, Handler h) {
        routes.add(new Route(method, path, h));
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object res;
        try {
            Req r = parse(ex);
            String[] segs = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/");
            Route best = null;
            for (Route rt : routes) {
                if (!rt.method.equals(ex.getRequestMethod()) || rt.segs.length != segs.length) continue;
                boolean ok = true;
                for (int i = 0; i < segs.length && ok; i++) {
                    ok = rt.segs[i].startsWith("{") || rt.segs[i].equals(segs[i]);
                }
                if (ok && (best == null || rt.signature().compareTo(best.signature()) < 0)) best = rt;
            }
            if (best == null) {
                status = 404;
                res = Routes.fail("Rota não encontrada: " + ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath());
            } else {
                for (int i = 0; i < segs.length; i++) {
                    if (best.segs[i].startsWith("{")) {
                        r.path.put(best.segs[i].substring(1, best.segs[i].length() - 1),
                                URLDecoder.decode(segs[i].replace("+", "%2B"), StandardCharsets.UTF_8));
                    }
                }
                synchronized (this) {
                    res = best.handler.handle(r);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            res = Routes.fail("Erro interno: " + e);
        }
        byte[] body;
        String tipo;
        if (res instanceof Raw) {
            body = ((Raw) res).bytes;
            tipo = ((Raw) res).tipo;
        } else {
            body = GSON.toJson(res).getBytes(StandardCharsets.UTF_8);
            tipo = "application/json; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        urlencoded(ex.getRequestURI().getRawQuery(), r.query);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
            urlencoded(new String(body, StandardCharsets.UTF_8), r.form);
        } else if (ct != null && ct.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
            if (m.find()) multipart(body, m.group(1), r);
        }
        String dbId = ex.getRequestHeaders().getFirst(DB_HEADER);
        r.db = dbId != null && dbs.containsKey(dbId) ? dbs.get(dbId) : dbs.values().iterator().next();
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE)) r.user = sessions.get(kv[1]);
            }
        }
        return r;
    }

    /** Opens a session for the user and sets its cookie on the answer. */
    void login(Req r, String user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        r.ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
    }

    private static void urlencoded(String s, Map<String, List<String>> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            into.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    /** multipart/form-data: text parts become form fields, parts with a filename become files. */
    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delim, start);
            int hdrEnd = indexOf(body, sep, start);
            if (next < 0 || hdrEnd < 0 || hdrEnd > next) break;
            String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, hdrEnd + 4, Math.max(hdrEnd + 4, next - 2));
            String name = attr(headers, "name"), filename = attr(headers, "filename");
            if (filename != null) {
                Matcher m = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
                r.arquivos.add(new Arquivo(filename, m.find() ? m.group(1).trim() : "application/octet-stream", content));
            } else if (name != null) {
                r.form.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String headers, String name) {
        Matcher m = Pattern.compile(";\\s*" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
