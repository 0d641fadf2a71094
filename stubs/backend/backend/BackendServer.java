// Stand-in for the publisher's backend (SOAP web service + plain HTTP file server) that the app
// talks to. The real backend cannot be had, so this small server answers the same requests from
// the data files in stubs/backend/data (catalog.json, users.json, editions/, screens/): nothing is
// canned, every answer is computed from the request, the catalog and the in-memory state
// (sessions, tokens, registered users, purchases, bookmarks, push registrations).
//
// Run:   java -cp target/test-classes backend.BackendServer [--app-type TYPE] [--port N]
//        TYPE = newsstand (default) | folio | restricted_folio | preview | multi_newsstand
// Tests: BackendServer s = BackendServer.start(port, "newsstand"); ... s.stop();
// The port is the one of the soap url in src/main/assets/WebApp/config.json (system property
// backend.config), unless --port / start(port > 0) overrides it; the data folder is
// stubs/backend/data (system property backend.data). Plain JDK 8+ only.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class BackendServer {

    static final List<String> TYPES = Arrays.asList("newsstand", "folio", "restricted_folio", "preview", "multi_newsstand");
    static final String SOAP_PATH = "/soap/service.php";
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;              // http://127.0.0.1:PORT
    private final String appType;
    private final Path data;
    private final Map<String, Object> catalog;
    private final Map<String, User> users = new ConcurrentHashMap<>();                 // lower-case username -> user
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();              // session id -> expiry (ms)
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();               // view tokens and preview versions
    private final Map<String, Map<String, Object>> bookmarks = new ConcurrentHashMap<>(); // user -> edition -> bookmarks
    private final Map<String, String> pushRegistrations = new ConcurrentHashMap<>();   // regid -> app|tz
    private final List<String> pushPings = Collections.synchronizedList(new ArrayList<String>());
    private final SecureRandom random = new SecureRandom();

    static final class User {
        String id, username, password;
        final Set<String> access = new LinkedHashSet<>(), owns = Collections.synchronizedSet(new LinkedHashSet<String>());
        boolean may(String type) { return access.contains("*") || access.contains(type); }
    }

    static final class Grant {
        final String ident, kind; final long expires;
        Grant(String ident, String kind, long expires) { this.ident = ident; this.kind = kind; this.expires = expires; }
    }

    static final class Fault extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        Fault(String code, String text) { super(text); this.code = code; }
    }

    static final class Reply {
        final int status; final String type; final byte[] body; final Map<String, String> headers = new LinkedHashMap<>();
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    // ---------------------------------------------------------------- life cycle

    private BackendServer(int port, String appType, Path data) throws IOException {
        if (!TYPES.contains(appType)) {
            throw new IllegalArgumentException("unknown app type '" + appType + "', expected one of " + TYPES);
        }
        this.appType = appType;
        this.data = data;
        this.base = "http://127.0.0.1:" + port;
        this.catalog = Json.map(Json.parse(read(data.resolve("catalog.json"))));
        for (Object o : Json.list(Json.parse(read(data.resolve("users.json"))))) {
            Map<String, Object> m = Json.map(o);
            User u = new User();
            u.id = Json.str(m, "id");
            u.username = Json.str(m, "username");
            u.password = Json.str(m, "password");
            for (Object a : Json.list(m.get("access"))) u.access.add(String.valueOf(a));
            for (Object a : Json.list(m.get("owns"))) u.owns.add(String.valueOf(a));
            users.put(u.username.toLowerCase(), u);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "backend-http"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        log("started " + base + " app-type=" + appType + " data=" + data.toAbsolutePath().normalize()
                + " editions=" + editions().size() + " users=" + users.size());
    }

    /** Starts a server on 127.0.0.1:port (port <= 0: the port of the bundled config's soap url). */
    public static BackendServer start(int port, String appType) {
        try {
            Path data = Paths.get(System.getProperty("backend.data", "stubs/backend/data"));
            if (!Files.isRegularFile(data.resolve("catalog.json"))) {
                throw new IOException("no catalog.json in " + data.toAbsolutePath() + ": run from the project root or set -Dbackend.data=DIR");
            }
            return new BackendServer(port > 0 ? port : configuredPort(), appType == null ? "newsstand" : appType, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        log("stopped " + base);
    }

    public static void main(String[] args) {
        String type = "newsstand";
        int port = 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--app-type") && i + 1 < args.length) type = args[++i];
            else if (args[i].equals("--port") && i + 1 < args.length) port = Integer.parseInt(args[++i]);
            else { System.err.println("usage: BackendServer [--app-type " + String.join("|", TYPES) + "] [--port N]"); System.exit(2); }
        }
        final BackendServer server = start(port, type);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }

    /** The port of config.content.app.soap.url.wsdl in the bundled config.json. */
    static int configuredPort() throws IOException {
        Path config = Paths.get(System.getProperty("backend.config", "src/main/assets/WebApp/config.json"));
        if (!Files.isRegularFile(config)) throw new IOException("no " + config.toAbsolutePath() + ": run from the project root, set -Dbackend.config=FILE or pass a port");
        Map<String, Object> url = Json.path(Json.parse(read(config)), "config", "content", "app", "soap", "url");
        int port = URI.create(Json.str(url, "wsdl")).getPort();
        if (port <= 0) throw new IOException("no port in the soap wsdl url of " + config);
        return port;
    }

    // ---------------------------------------------------------------- HTTP dispatch

    private void handle(HttpExchange ex) {
        String method = ex.getRequestMethod();
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        Reply r;
        try {
            Map<String, String> q = form(uri.getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals(SOAP_PATH)) {
                r = method.equals("POST") ? soap(body) : text(200, "SOAP 1.1 endpoint: POST envelopes here (GetSessionId, GetAppData, "
                        + "GenerateViewToken, GenerateNewVersion, Login, AddNewsstandUser, EditionUserBookmarks)\n");
            } else if (path.startsWith("/push/")) {
                r = push(path.substring(6), q);
            } else if (path.equals("/screens/screens.zip")) {
                r = screensZip();
            } else if (path.startsWith("/download/")) {
                r = fileList(path.substring(10), q);
            } else if (path.startsWith("/online/") && path.endsWith(".html") && path.indexOf('/', 8) < 0) {
                String ident = path.substring(8, path.length() - 5);
                r = readerPage(ident, grantValid(q.get("token"), ident, "view"));
            } else if (path.startsWith("/preview/e/") && !path.contains("/editions/")) {
                String[] p = path.substring(11).split("/");
                r = readerPage(p[0], p.length == 2 && grantValid(p[1], p[0], "version"));
            } else if (path.startsWith("/images/")) {
                String[] p = path.substring(8).split("/", 2);
                r = p.length == 2 && edition(p[0]) != null ? file(safe(data.resolve("editions").resolve(p[0]).resolve("images"), p[1])) : null;
            } else if (path.contains("/editions/")) {
                r = editionFile(path.substring(path.indexOf("/editions/") + 10), q, cookies(ex));
            } else if (path.startsWith("/store/")) {
                r = store(path.substring(7), method.equals("POST") ? form(new String(body, StandardCharsets.UTF_8)) : null);
            } else if (path.equals("/")) {
                r = text(200, "Stand-in backend, app type " + appType + ", soap " + base + SOAP_PATH + ", sessions " + sessions.size()
                        + ", users " + users.size() + ", push registrations " + pushRegistrations.size() + "\n");
            } else {
                r = null;
            }
            if (r == null) r = text(404, "err: not found " + path);
        } catch (Exception e) {
            r = text(500, "err: " + e);
            e.printStackTrace();
        }
        try {
            ex.getResponseHeaders().set("Content-Type", r.type);
            for (Map.Entry<String, String> h : r.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(r.body);
            out.close();
        } catch (IOException e) {
            log("HTTP write failed: " + e);
        } finally {
            ex.close();
        }
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        log("HTTP " + method + " " + path + query + " -> " + r.status + " (" + r.body.length + " bytes)");
    }

    // ---------------------------------------------------------------- SOAP

    private Reply soap(byte[] body) {
        String method = "?";
        String ns = "urn:edapp";
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            Element bodyEl = (Element) doc.getElementsByTagNameNS(ENV, "Body").item(0);
            Element call = bodyEl == null ? null : firstElement(bodyEl.getFirstChild());
            if (call == null) throw new Fault("SOAP-ENV:Client", "No SOAP Body or method element");
            method = call.getLocalName().trim();            // the app writes some names with a trailing blank
            if (call.getNamespaceURI() != null && !call.getNamespaceURI().isEmpty()) ns = call.getNamespaceURI();
            Map<String, String> p = new LinkedHashMap<>();
            for (Element c = firstElement(call.getFirstChild()); c != null; c = firstElement(c.getNextSibling())) {
                p.put(c.getLocalName().trim(), "true".equals(c.getAttributeNS(XSI, "nil")) ? null : c.getTextContent());
            }
            List<String[]> out;
            switch (method) {
                case "GetSessionId": out = one(getSessionId(p)); break;
                case "GetAppData": out = one(getAppData(p)); break;
                case "GenerateViewToken": out = one(generateViewToken(p)); break;
                case "GenerateNewVersion": out = one(generateNewVersion(p)); break;
                case "Login": out = login(p); break;
                case "AddNewsstandUser": out = one(addNewsstandUser(p)); break;
                case "EditionUserBookmarks": out = one(editionUserBookmarks(p)); break;
                default: throw new Fault("SOAP-ENV:Client", "Unknown method " + method);
            }
            StringBuilder sb = new StringBuilder();
            for (String[] o : out) sb.append('<').append(o[0]).append('>').append(esc(o[1])).append("</").append(o[0]).append('>');
            String first = out.get(0)[1];
            log("SOAP " + method + " -> " + (first.length() > 90 ? first.substring(0, 90) + "... (" + first.length() + " chars)" : first));
            return envelope(200, ns, "<ns1:" + method + "Response>" + sb + "</ns1:" + method + "Response>");
        } catch (Fault fault) {
            log("SOAP " + method + " -> fault " + fault.code + ": " + fault.getMessage());
            return envelope(500, ns, "<SOAP-ENV:Fault><faultcode>" + esc(fault.code) + "</faultcode><faultstring>"
                    + esc(fault.getMessage()) + "</faultstring></SOAP-ENV:Fault>");
        } catch (Exception e) {
            log("SOAP " + method + " -> fault (bad request): " + e);
            return envelope(500, ns, "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>"
                    + esc("Bad request: " + e.getMessage()) + "</faultstring></SOAP-ENV:Fault>");
        }
    }

    private static Reply envelope(int status, String ns, String inner) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV + "\" xmlns:ns1=\""
                + esc(ns) + "\"><SOAP-ENV:Body>" + inner + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
        return new Reply(status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static Element firstElement(Node n) {
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return (Element) n;
    }

    private static List<String[]> one(String value) {
        return Collections.singletonList(new String[]{"return", value});
    }

    // GetSessionId(username, password, type, params): checks the hub account of catalog.json
    private String getSessionId(Map<String, String> p) {
        Map<String, Object> hub = Json.map(catalog.get("hub"));
        if (!Json.str(hub, "username").equals(p.get("username")) || !Json.str(hub, "password").equals(p.get("password"))
                || !Json.str(hub, "type").equals(p.get("type"))) {
            throw new Fault("API_002", "Invalid hub credentials");
        }
        String id = "S" + hex(16);
        sweep();
        sessions.put(id, System.currentTimeMillis() + 1000L * num(catalog.get("session_ttl_seconds")));
        String client;
        try {
            client = Json.str(params(p.get("params")), "client_uid");  // informative only: the app builds it without escaping
        } catch (Fault f) {
            client = "?";
        }
        log("new session " + id + " for client " + client);
        return id;
    }

    private void checkSession(Map<String, String> p) {
        String id = p.get("session_id");
        Long expires = id == null ? null : sessions.get(id);
        long now = System.currentTimeMillis();
        if (expires == null || expires < now) {
            if (id != null) sessions.remove(id);
            throw new Fault("SOAP-ENV:Client", "Invalid Session: unknown or expired session id");
        }
        sessions.put(id, now + 1000L * num(catalog.get("session_ttl_seconds")));
        if (p.containsKey("app_ident") && !appIdent().equals(p.get("app_ident"))) {
            throw new Fault("API_003", "Unknown app_ident " + p.get("app_ident"));
        }
    }

    // GetAppData(session_id, app_ident, params): the whole app JSON for this app type and caller
    private String getAppData(Map<String, String> p) {
        checkSession(p);
        Map<String, Object> params = params(p.get("params"));
        User user = authenticate(params.get("authentication"));
        if (Json.truthy(params.get("empty_response"))) {
            log("GetAppData empty_response, store ids " + params.get("digital_content_store_ids") + " " + params.get("subscription_store_ids"));
            return "{}";
        }
        return Json.write(appJson(params, user, entitlements(user, params)), false);
    }

    // GenerateViewToken(session_id, folio_ident, digital_content_ident, params): a token, or an error text (with blanks)
    private String generateViewToken(Map<String, String> p) {
        checkSession(p);
        Map<String, Object> params = params(p.get("params"));
        Map<String, Object> e = edition(p.get("digital_content_ident"));
        String folio = p.get("folio_ident");
        if (e == null) return "Edition not found";
        if (folio != null && !folio.isEmpty() && !folio.equals(Json.str(collection(), "ident"))) return "Unknown folio " + folio;
        User user;
        try {
            user = authenticate(params.get("authentication"));
        } catch (Fault f) {
            return "Invalid login";
        }
        if (!readable(e, user, entitlements(user, params))) {
            return appType.endsWith("newsstand") ? "Access denied: edition not purchased"
                    : user == null ? "Access denied: login required" : "Access denied: no access to this app";
        }
        String token = hex(16);
        sweep();
        grants.put(token, new Grant(Json.str(e, "ident"), "view", System.currentTimeMillis() + 1000L * num(catalog.get("token_ttl_seconds"))));
        return token;
    }

    // GenerateNewVersion(session_id, dc_id, dc_ident, user_id?, params): a preview version id, or an error text
    private String generateNewVersion(Map<String, String> p) {
        checkSession(p);
        Map<String, Object> e = edition(p.get("dc_ident"));
        String id = p.get("dc_id");
        if (e == null || (id != null && !id.isEmpty() && !id.equals(Json.str(e, "id")))) return "Edition not found";
        if (!appType.equals("preview")) return "Preview not available for this app";
        String version = "v" + Json.str(e, "genver") + "-" + hex(8);
        sweep();
        grants.put(version, new Grant(Json.str(e, "ident"), "version", System.currentTimeMillis() + 1000L * num(catalog.get("token_ttl_seconds"))));
        return version;
    }

    // Login(session_id, access {method, username, password}, params): [user_id, "true"], or fault API_018 / API_018-A
    private List<String[]> login(Map<String, String> p) {
        checkSession(p);
        User user = authenticate(params(p.get("access")));
        if (user == null) throw new Fault("API_018", "Invalid login");
        if (!user.may(appType)) throw new Fault("API_018-A", "No access to this app");
        return Arrays.asList(new String[]{"user_id", user.id}, new String[]{"access", "true"});
    }

    // AddNewsstandUser(session_id, app_ident, params {new_user {email, password_1, password_2}, authentication}): "true" or fault API_e00x
    private String addNewsstandUser(Map<String, String> p) {
        checkSession(p);
        Map<String, Object> params = params(p.get("params"));
        Map<String, Object> nu = Json.map(params.get("new_user"));
        String email = Json.str(nu, "email").trim(), p1 = Json.str(nu, "password_1"), p2 = Json.str(nu, "password_2");
        Object auth = params.get("authentication");
        String method = auth instanceof Map ? Json.str(Json.map(auth), "method") : String.valueOf(auth);
        if (email.isEmpty()) throw new Fault("API_e001", "Email is missing");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fault("API_e002", "Invalid email address");
        if (p1.length() < 6) throw new Fault("API_e003", "Password must have at least 6 characters");
        if (!p1.equals(p2)) throw new Fault("API_e004", "Passwords do not match");
        if (!appType.endsWith("newsstand") || !authMethod().equals(method)) throw new Fault("API_e005", "Registration is not available for this app");
        synchronized (users) {
            if (users.containsKey(email.toLowerCase())) throw new Fault("API_e006", "User already exists");
            User u = new User();
            u.id = Integer.toString(2001 + users.size());
            u.username = email;
            u.password = p1;
            u.access.addAll(Arrays.asList("newsstand", "multi_newsstand"));
            users.put(email.toLowerCase(), u);
        }
        log("registered user " + email);
        return "true";
    }

    // EditionUserBookmarks(session_id, app_ident, params {authentication}, player_params {edition, bookmarks?})
    private String editionUserBookmarks(Map<String, String> p) {
        checkSession(p);
        User user;
        try {
            user = authenticate(params(p.get("params")).get("authentication"));
        } catch (Fault f) {
            user = null;
        }
        if (user == null) return Json.write(Json.obj("error", 1, "message", "Invalid login"), false);
        Map<String, Object> req;
        try {
            String pp = p.get("player_params");
            req = pp == null || pp.trim().isEmpty() ? new LinkedHashMap<String, Object>() : Json.map(Json.parse(pp));
        } catch (RuntimeException e) {
            return Json.write(Json.obj("error", 2, "message", "Invalid player_params"), false);
        }
        String ed = Json.str(req, "edition");
        Map<String, Object> mine = bookmarks.computeIfAbsent(user.username.toLowerCase(), k -> new ConcurrentHashMap<String, Object>());
        if (ed.isEmpty()) {
            if (req.containsKey("bookmarks")) return Json.write(Json.obj("error", 3, "message", "edition missing"), false);
            return Json.write(Json.obj("error", 0, "bookmarks", new TreeMap<>(mine)), false);
        }
        if (edition(ed) == null) return Json.write(Json.obj("error", 4, "message", "Edition not found"), false);
        if (req.containsKey("bookmarks")) mine.put(ed, req.get("bookmarks") == null ? new ArrayList<Object>() : req.get("bookmarks"));
        Object list = mine.containsKey(ed) ? mine.get(ed) : new ArrayList<Object>();
        return Json.write(Json.obj("error", 0, "edition", ed, "bookmarks", list), false);
    }

    private static Map<String, Object> params(String text) {
        if (text == null || text.trim().isEmpty()) return new LinkedHashMap<>();
        try {
            return Json.map(Json.parse(text));
        } catch (RuntimeException e) {
            throw new Fault("SOAP-ENV:Client", "Invalid params JSON: " + e.getMessage());
        }
    }

    /** null when no username is given; fault API_018 for wrong credentials or another method. */
    private User authenticate(Object auth) {
        if (!(auth instanceof Map)) return null;
        Map<String, Object> a = Json.map(auth);
        String name = Json.str(a, "username");
        if (name.isEmpty()) return null;
        User u = users.get(name.toLowerCase());
        String method = Json.str(a, "method");
        if (u == null || !u.password.equals(Json.str(a, "password")) || !(method.isEmpty() || method.equals(authMethod()))) {
            throw new Fault("API_018", "Invalid login");
        }
        return u;
    }

    // ---------------------------------------------------------------- catalog -> app JSON

    private Map<String, Object> appJson(Map<String, Object> params, User user, Set<String> owned) {
        Map<String, Object> app = Json.map(catalog.get("app")), hub = Json.map(catalog.get("hub")), vers = Json.map(catalog.get("versions"));
        Map<String, Object> sent = Json.map(params.get("versions"));
        // one screens version per app type: an app that switches type saves the new config, empties its
        // WebApp cache (Intro.cleanUpTheCache) and so needs the screens again; the config version also follows
        // the content sent to this caller (set at the end)
        long configBase = num(vers.get("config")) * 10 + TYPES.indexOf(appType);
        String screensVersion = Long.toString(num(vers.get("screens")) * 10 + TYPES.indexOf(appType)), dataVersion = Json.str(vers, "data");
        boolean multi = appType.equals("multi_newsstand"), sells = appType.endsWith("newsstand");  // folio / preview apps sell nothing

        Map<String, Object> appOut = Json.obj(
                "ident", appIdent(), "title", Json.str(app, "title"), "language", Json.str(app, "language"),
                "type", appType.equals("restricted_folio") ? "folio" : appType,
                "restricted", appType.equals("restricted_folio") ? "1" : "0",
                "purchase", sells ? num(app.get("purchase")) : 0,
                "welcome", Json.obj("enabled", "0"),
                "authentication", Json.obj("method", authMethod()),
                "soap", Json.obj(
                        "url", Json.obj("host", base, "base", base + "/soap/edapp", "wsdl", base + SOAP_PATH),
                        "hub", Json.obj("username", Json.str(hub, "username"), "password", Json.str(hub, "password"), "type", Json.str(hub, "type"))));
        Map<String, Object> pages = Json.map(catalog.get("screens"));
        Map<String, Object> config = Json.obj("version", "", "changed", 0,
                "content", Json.obj("app", appOut, "screens", Json.obj(
                        "chooser", Json.obj("cache", Json.str(pages, "chooser")), "login", Json.obj("cache", Json.str(pages, "login")))));
        Map<String, Object> screens = Json.obj("version", screensVersion, "changed", 0,
                "content", base + "/screens/screens.zip?v=" + screensVersion);

        // editions: project_id filter; title browser (multi_newsstand): the newest edition of each project
        String project = Json.str(params, "project_id");
        boolean titles = multi && Json.truthy(params.get("title_browser")) && project.isEmpty();
        List<Map<String, Object>> picked = new ArrayList<>();
        Set<String> seenProjects = new HashSet<>();
        for (Map<String, Object> e : editions()) {       // catalog order: newest first
            if (!project.isEmpty() && !project.equals(Json.str(e, "project_id"))) continue;
            if (titles && !seenProjects.add(Json.str(e, "project_id"))) continue;
            picked.add(e);
        }
        List<Object> contents = new ArrayList<>(), bundlesOut = new ArrayList<>(), subsOut = new ArrayList<>(), membOut = new ArrayList<>();
        for (Map<String, Object> e : picked) contents.add(editionJson(e, user, owned));
        for (Map<String, Object> b : sells ? items("bundles") : new ArrayList<Map<String, Object>>()) {
            List<Object> skus = new ArrayList<>();
            boolean listed = false;
            for (Object ident : Json.list(b.get("editions"))) {
                Map<String, Object> e = edition(String.valueOf(ident));
                if (e != null) skus.add(Json.str(e, "sku"));
                listed |= picked.contains(e);
            }
            if (!listed) continue;
            Map<String, Object> m = Json.obj("id", Json.str(b, "id"), "title", Json.str(b, "title"), "description", Json.str(b, "description"),
                    "free", "0", "bought", owned.contains(Json.str(b, "id")) ? "1" : "0", "editions", skus);
            m.put("monetizing", monetizing(b, "bundle"));
            bundlesOut.add(m);
        }
        for (String kind : new String[]{"subscriptions", "memberships"}) {
            for (Map<String, Object> s : sells ? items(kind) : new ArrayList<Map<String, Object>>()) {
                boolean listed = false;
                for (Map<String, Object> e : picked) listed |= covers(s, e);
                if (!listed) continue;
                Map<String, Object> m = Json.obj("id", Json.str(s, "id"), "title", Json.str(s, "title"), "description", Json.str(s, "description"),
                        "period", Json.str(s, "period"), "project_id", Json.str(s, "project_id"), "bought", owned.contains(Json.str(s, "id")) ? "1" : "0");
                m.put("monetizing", monetizing(s, kind.substring(0, kind.length() - 1)));
                (kind.equals("subscriptions") ? subsOut : membOut).add(m);
            }
        }
        Map<String, Object> coll = collection();
        Map<String, Object> collOut = Json.obj("id", Json.str(coll, "id"), "ident", Json.str(coll, "ident"), "title", Json.str(coll, "title"),
                "digital_contents", contents, "bundles", bundlesOut, "subscriptions", subsOut, "memberships", membOut);
        Map<String, Object> dataOut = Json.obj("version", Collections.singletonList(Json.obj("genver", dataVersion)),
                "changed", 0, "content", Collections.singletonList(collOut));
        if (multi) {
            List<Object> projects = new ArrayList<>();
            for (Map<String, Object> pr : items("projects")) {
                projects.add(Json.obj("id", Json.str(pr, "id"), "title", Json.str(pr, "title"), "description", Json.str(pr, "description")));
            }
            dataOut.put("projects", projects);
        }
        Map<String, Object> userData = Json.obj("authenticated", user == null ? "0" : "1", "username", user == null ? "" : user.username,
                "user_id", user == null ? "" : user.id, "owned", new ArrayList<Object>(new TreeSet<>(owned)));
        if (appType.equals("preview")) {
            userData.put("available_accounts", user != null && user.may("preview") ? Json.list(catalog.get("accounts")) : new ArrayList<Object>());
            userData.put("account_switcher", Json.str(params, "account_switcher").isEmpty() ? "0" : Json.str(params, "account_switcher"));
        }
        Map<String, Object> out = Json.obj("config", config, "screens", screens, "data", dataOut, "user_data", userData);
        // Intro saves an answer only under a new config version: a number above the bundled one that changes with
        // the content (login, purchases, store ids), hashed while the flags that follow what the app sent are 0
        String configVersion = Long.toString(configBase * 1000000 + Math.floorMod(Json.write(out, false).hashCode(), 1000000));
        config.put("version", configVersion);
        config.put("changed", changed(sent, "config", configVersion));
        screens.put("changed", changed(sent, "screens", screensVersion));
        dataOut.put("changed", changed(sent, "data", dataVersion));
        return out;
    }

    private Map<String, Object> editionJson(Map<String, Object> e, User user, Set<String> owned) {
        String ident = Json.str(e, "ident");
        boolean free = Json.truthy(e.get("free")) || !appType.endsWith("newsstand");
        Map<String, Object> m = Json.obj("id", Json.str(e, "id"), "ident", ident, "sku", Json.str(e, "sku"), "title", Json.str(e, "title"),
                "description", Json.str(e, "description"), "date", Json.str(e, "date"), "genver", Json.str(e, "genver"),
                "pages", num(e.get("pages")), "project_id", Json.str(e, "project_id"),
                "free", free ? "1" : "0", "bought", !free && bought(e, owned) ? "1" : "0");
        if (!free) m.put("monetizing", monetizing(e, "edition"));
        String img = base + "/images/" + ident + "/", local = "images/" + ident + "/";
        m.put("images", Json.obj(
                "cover", Json.obj("url", img + "cover.png", "local", local + "cover.png"),
                "thumb", Json.obj("url", img + "thumb.png", "local", local + "thumb.png"),
                "first_page", Json.obj("url", img + "page-1.png", "local", local + "page-1.png"),
                "pages", Collections.singletonList(Json.obj("url", img + "page-1.png", "local", local + "page-1.png"))));
        // download: the app fills in [*[OLDGV]*] and [*[SCREEN-RESOLUTION]*]; the token placeholder only where the
        // app fetches a token before downloading (restricted apps), else an access key when the caller may read it
        String standAlone = base + "/download/" + ident + "?gv=[*[OLDGV]*]&res=[*[SCREEN-RESOLUTION]*]";
        if (appType.equals("restricted_folio")) standAlone += "&token=[*[TOKEN-REPLACE]*]";
        else if (readable(e, user, owned) && !appType.equals("preview")) standAlone += "&access=" + accessKey(ident);
        m.put("stand_alone", standAlone);
        // online reading: the app puts a view token (for preview: a new version) in the placeholder
        String full = appType.equals("preview") ? base + "/preview/e/" + ident + "/[*[GEN-VER]*]"
                : appType.equals("folio") ? base + "/online/" + ident + ".html"
                : base + "/online/" + ident + ".html?token=[*[TOKEN-REPLACE]*]";
        m.put("url", Json.obj("full", full));
        return m;
    }

    private Map<String, Object> monetizing(Map<String, Object> item, String kind) {
        return Json.obj("price", item.get("price"), "currency", Json.str(item, "currency"),
                "url", base + "/store/" + kind + "/" + Json.str(item, kind.equals("edition") ? "ident" : "id"),
                "store", Json.obj("google", Json.obj("product_id", Json.str(item, "product_id"))));
    }

    private static int changed(Map<String, Object> sent, String key, String current) {
        return current.equals(Json.str(sent, key)) ? 0 : 1;
    }

    /** What the caller owns (edition idents, bundle / subscription / membership ids): purchases plus store ids sent. */
    private Set<String> entitlements(User user, Map<String, Object> params) {
        Set<String> owned = new LinkedHashSet<>();
        if (user != null) synchronized (user.owns) { owned.addAll(user.owns); }
        List<Object> sent = new ArrayList<>(Json.list(params.get("digital_content_store_ids")));
        sent.addAll(Json.list(params.get("subscription_store_ids")));
        for (Object o : sent) {
            String storeId = o instanceof Map ? Json.str(Json.map(o), "store_id") : String.valueOf(o);
            for (String kind : new String[]{"editions", "bundles", "subscriptions", "memberships"}) {
                for (Map<String, Object> item : items(kind)) {
                    if (!storeId.isEmpty() && storeId.equals(Json.str(item, "product_id"))) owned.add(Json.str(item, kind.equals("editions") ? "ident" : "id"));
                }
            }
        }
        return owned;
    }

    private boolean bought(Map<String, Object> e, Set<String> owned) {
        if (owned.contains(Json.str(e, "ident"))) return true;
        for (Map<String, Object> b : items("bundles")) {
            if (owned.contains(Json.str(b, "id")) && Json.list(b.get("editions")).contains(Json.str(e, "ident"))) return true;
        }
        for (String kind : new String[]{"subscriptions", "memberships"}) {
            for (Map<String, Object> s : items(kind)) if (owned.contains(Json.str(s, "id")) && covers(s, e)) return true;
        }
        return false;
    }

    private static boolean covers(Map<String, Object> sub, Map<String, Object> e) {
        String project = Json.str(sub, "project_id");
        return project.isEmpty() || project.equals(Json.str(e, "project_id"));
    }

    /** Content anybody may fetch without a token: all of an open folio, the free editions of a newsstand. */
    private boolean openAccess(Map<String, Object> e) {
        return appType.equals("folio") || (appType.endsWith("newsstand") && Json.truthy(e.get("free")));
    }

    private boolean readable(Map<String, Object> e, User user, Set<String> owned) {
        if (openAccess(e)) return true;
        if (appType.equals("restricted_folio") || appType.equals("preview")) return user != null && user.may(appType);
        return bought(e, owned);
    }

    // ---------------------------------------------------------------- plain HTTP

    // stand_alone URL + "&list_files=1": the file list that Chooser.TaskDownloadIssue reads
    private Reply fileList(String ident, Map<String, String> q) throws IOException {
        Map<String, Object> e = edition(ident);
        if (e == null) return text(404, "err: unknown edition " + ident);
        if (!"1".equals(q.get("list_files"))) return text(400, "err: only list_files=1 is served here");
        String key = accessKey(ident);
        if (!openAccess(e) && !grantValid(q.get("token"), ident, "view") && !key.equals(q.get("access"))) return text(403, "err: access denied");
        List<Object> files = new ArrayList<>();
        long totalKb = 0;
        for (Map.Entry<String, Path> f : editionFiles(ident).entrySet()) {
            long kb = Math.max(1, (Files.size(f.getValue()) + 1023) / 1024);
            totalKb += kb;
            files.add(Json.obj("file", "editions/" + ident + "/" + f.getKey(), "url", base + "/editions/" + ident + "/" + f.getKey() + "?k=" + key, "size_kb", kb));
        }
        log("file list " + ident + " genver " + Json.str(e, "genver") + " (client has " + q.get("gv") + ", screen " + q.get("res") + ")");
        return json(Json.obj("ident", ident, "genver", Json.str(e, "genver"), "old_genver", q.containsKey("gv") ? q.get("gv") : "",
                "num_of_files", files.size(), "total_size_kb", totalKb, "index_html", "index.html", "files_list", files));
    }

    /** Files of data/editions/IDENT plus the shared data/editions/_common, by relative path. */
    private Map<String, Path> editionFiles(String ident) throws IOException {
        Map<String, Path> all = new TreeMap<>();
        for (String dir : new String[]{"_common", ident}) {
            Path root = data.resolve("editions").resolve(dir);
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> s = Files.walk(root)) {
                for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) all.put(root.relativize(p).toString().replace('\\', '/'), p);
            }
        }
        return all;
    }

    // edition files: download URLs carry ?k=KEY, pages read online send the cookie set by readerPage
    private Reply editionFile(String rest, Map<String, String> q, Map<String, String> cookies) throws IOException {
        int slash = rest.indexOf('/');
        Map<String, Object> e = slash < 0 ? null : edition(rest.substring(0, slash));
        if (e == null) return null;
        String ident = rest.substring(0, slash), key = accessKey(ident);
        if (!openAccess(e) && !key.equals(q.get("k")) && !key.equals(cookies.get("ed_" + ident))) return text(403, "err: access denied");
        Path f = safe(data.resolve("editions").resolve(ident), rest.substring(slash + 1));
        if (f == null) f = safe(data.resolve("editions").resolve("_common"), rest.substring(slash + 1));
        return file(f);
    }

    // the online reading page: /online/IDENT.html?token=T, /preview/e/IDENT/VERSION
    private Reply readerPage(String ident, boolean granted) throws IOException {
        Map<String, Object> e = edition(ident);
        if (e == null) return null;
        if (!granted && !openAccess(e)) return html(403, "<h1>Access denied</h1><p>A valid token is needed to read this edition.</p>");
        Reply r = file(data.resolve("editions").resolve(ident).resolve("index.html"));
        if (r != null) r.headers.put("Set-Cookie", "ed_" + ident + "=" + accessKey(ident) + "; Path=/");
        return r;
    }

    // screens.zip, unpacked by the app into its WebApp folder: the bundled screens (rq/, edfonts/ next to the
    // bundled config.json) overlaid with data/screens
    private Reply screensZip() throws IOException {
        Path bundled = Paths.get(System.getProperty("backend.config", "src/main/assets/WebApp/config.json")).toAbsolutePath().getParent();
        Map<String, Path> files = new TreeMap<>();
        for (Path root : new Path[]{bundled.resolve("rq"), bundled.resolve("edfonts"), data.resolve("screens")}) {
            if (!Files.isDirectory(root)) continue;
            Path top = root.equals(data.resolve("screens")) ? root : bundled;
            try (Stream<Path> s = Files.walk(root)) {
                for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) files.put(top.relativize(p).toString().replace('\\', '/'), p);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, Path> f : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(f.getKey()));
                zip.write(Files.readAllBytes(f.getValue()));
                zip.closeEntry();
            }
        }
        log("screens.zip: " + files.keySet());
        return new Reply(200, "application/zip", bytes.toByteArray());
    }

    // push register / unregister / ping: FcmHelper looks for "&ok=true&" in the body
    private Reply push(String what, Map<String, String> q) {
        String regid = q.containsKey("regid") ? q.get("regid") : "", app = q.containsKey("app") ? q.get("app") : "";
        switch (what) {
            case "register":
                if (regid.isEmpty() || app.isEmpty()) return text(200, "result=error&ok=false&message=regid+and+app+required");
                pushRegistrations.put(regid, app + "|" + q.get("tz"));
                log("push register " + regid + " app=" + app + " tz=" + q.get("tz") + " (" + pushRegistrations.size() + " registered)");
                return text(200, "result=registered&ok=true&regid=" + enc(regid) + "&count=" + pushRegistrations.size());
            case "unregister":
                boolean known = pushRegistrations.remove(regid) != null;
                return text(200, (known ? "result=unregistered&ok=true&regid=" : "result=unknown&ok=false&regid=") + enc(regid));
            case "ping":
                String id = q.containsKey("id") ? q.get("id") : "";
                if (id.isEmpty()) return text(200, "result=error&ok=false&message=id+required");
                pushPings.add(id);
                return text(200, "result=ping&ok=true&id=" + enc(id) + "&count=" + pushPings.size());
            default:
                return null;
        }
    }

    // monetizing.url: a web shop page (GET) whose form (POST username, password) records the purchase
    private Reply store(String rest, Map<String, String> form) {
        String[] p = rest.split("/");
        if (p.length != 2) return null;
        String kind = p[0].equals("edition") ? "editions" : p[0] + "s";
        if (!Arrays.asList("editions", "bundles", "subscriptions", "memberships").contains(kind)) return null;
        Map<String, Object> item = null;
        for (Map<String, Object> i : items(kind)) if (p[1].equals(Json.str(i, kind.equals("editions") ? "ident" : "id"))) item = i;
        if (item == null || Json.truthy(item.get("free"))) return null;
        String title = esc(Json.str(item, "title")) + " &ndash; " + item.get("price") + " " + esc(Json.str(item, "currency"));
        if (form == null) {
            return html(200, "<h1>" + title + "</h1><form method=\"post\"><p>User <input name=\"username\"></p>"
                    + "<p>Password <input name=\"password\" type=\"password\"></p><p><button>Buy</button></p></form>");
        }
        User u = users.get(String.valueOf(form.get("username")).toLowerCase());
        if (u == null || !u.password.equals(form.get("password"))) return html(403, "<h1>Invalid login</h1><p>" + title + "</p>");
        u.owns.add(p[1]);
        log("store: " + u.username + " bought " + p[0] + " " + p[1]);
        return html(200, "<h1>Thank you</h1><p>" + title + " now belongs to " + esc(u.username) + ".</p>");
    }

    // ---------------------------------------------------------------- helpers

    private Map<String, Object> collection() { return Json.map(catalog.get("collection")); }

    private String appIdent() { return Json.str(Json.map(catalog.get("app")), "ident"); }

    private String authMethod() { return Json.str(Json.map(catalog.get("app")), "authentication_method"); }

    private List<Map<String, Object>> editions() { return items("editions"); }

    private List<Map<String, Object>> items(String key) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : Json.list(catalog.get(key))) out.add(Json.map(o));
        return out;
    }

    private Map<String, Object> edition(String ident) {
        for (Map<String, Object> e : editions()) if (Json.str(e, "ident").equals(ident)) return e;
        return null;
    }

    /** Forgets expired sessions and grants. */
    private void sweep() {
        long now = System.currentTimeMillis();
        sessions.values().removeIf(t -> t < now);
        grants.values().removeIf(g -> g.expires < now);
    }

    private boolean grantValid(String token, String ident, String kind) {
        Grant g = token == null ? null : grants.get(token);
        return g != null && g.ident.equals(ident) && g.kind.equals(kind) && g.expires > System.currentTimeMillis();
    }

    /** A fixed key per edition (derived from the catalog secret) for download and asset URLs. */
    private String accessKey(String ident) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((Json.str(catalog, "secret") + "|" + ident).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 10; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o));
    }

    /** root/rel if that is a regular file inside root, else null. */
    private static Path safe(Path root, String rel) {
        if (rel.isEmpty() || rel.contains("..") || rel.startsWith("/") || rel.contains("\\")) return null;
        Path p = root.resolve(rel).normalize();
        return p.startsWith(root.normalize()) && Files.isRegularFile(p) ? p : null;
    }

    private static Reply file(Path p) throws IOException {
        if (p == null || !Files.isRegularFile(p)) return null;
        String n = p.getFileName().toString();
        String type = n.endsWith(".html") ? "text/html; charset=utf-8" : n.endsWith(".css") ? "text/css; charset=utf-8"
                : n.endsWith(".js") ? "application/javascript; charset=utf-8" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(p));
    }

    private static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(int status, String body) {
        return new Reply(status, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Quavaren</title></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", Json.write(o, false).getBytes(StandardCharsets.UTF_8));
    }

    private static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> m = new LinkedHashMap<>();
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        for (String header : headers == null ? Collections.<String>emptyList() : headers) {
            for (String c : header.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) m.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
            }
        }
        return m;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: if (c >= 0x20 || c == '\t' || c == '\n') sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void log(String msg) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [backend] " + msg);
    }

    // ---------------------------------------------------------------- minimal JSON

    /** JSON values as LinkedHashMap, ArrayList, String, Long / Double, Boolean and null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw p.error("trailing characters");
            return v;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean isMap = c == '{';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (!peek(isMap ? '}' : ']')) {
                    do {
                        ws();
                        if (isMap) {
                            if (i >= s.length() || s.charAt(i) != '"') throw error("key expected");
                            String k = string();
                            ws();
                            expect(':');
                            m.put(k, value());
                        } else {
                            l.add(value());
                        }
                        ws();
                    } while (peek(','));
                    expect(isMap ? '}' : ']');
                }
                return isMap ? m : l;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error("value expected");
            try {
                return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
            } catch (NumberFormatException e) {
                throw error("bad number " + n);
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (i >= s.length()) throw error("unterminated string");
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw error("bad \\u escape");
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: sb.append(e);
                }
            }
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) { if (!peek(c)) throw error("'" + c + "' expected"); }

        private IllegalArgumentException error(String what) { return new IllegalArgumentException("JSON: " + what + " at " + i); }

        /** Compact, or pretty with two-space indents. */
        static String write(Object v, boolean pretty) {
            StringBuilder sb = new StringBuilder();
            write(sb, v, pretty ? "\n" : null);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v, String nl) {
            if (v instanceof Map || v instanceof List) {
                String in = nl == null ? null : nl + "  ";
                boolean isMap = v instanceof Map;
                Iterable<?> items = isMap ? ((Map<?, ?>) v).entrySet() : (List<?>) v;
                sb.append(isMap ? '{' : '[');
                boolean first = true;
                for (Object o : items) {
                    if (!first) sb.append(',');
                    first = false;
                    if (in != null) sb.append(in);
                    if (isMap) {
                        quote(sb, String.valueOf(((Map.Entry<?, ?>) o).getKey()));
                        sb.append(nl == null ? ":" : ": ");
                        o = ((Map.Entry<?, ?>) o).getValue();
                    }
                    write(sb, o, in);
                }
                if (!first && nl != null) sb.append(nl);
                sb.append(isMap ? '}' : ']');
            } else if (v instanceof String) {
                quote(sb, (String) v);
            } else {
                sb.append(v);   // numbers, booleans, null
            }
        }

        private static void quote(StringBuilder sb, String s) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '\t') sb.append("\\t");
                else if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }

        static Map<String, Object> obj(Object... kv) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
            return m;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>(); }

        @SuppressWarnings("unchecked")
        static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<Object>(); }

        static Map<String, Object> path(Object root, String... keys) {
            Map<String, Object> m = map(root);
            for (String k : keys) m = map(m.get(k));
            return m;
        }

        /** The value as text ("" when absent or null; 3.0 as "3"). */
        static String str(Map<String, Object> m, String key) {
            Object v = m == null ? null : m.get(key);
            if (v == null) return "";
            if (v instanceof Double && (Double) v == Math.rint((Double) v)) return Long.toString(((Double) v).longValue());
            return String.valueOf(v);
        }

        static boolean truthy(Object v) {
            return Boolean.TRUE.equals(v) || "true".equals(v) || "1".equals(v) || Long.valueOf(1).equals(v);
        }
    }
}
