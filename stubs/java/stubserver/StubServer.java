/*
 * Stand-in for the photo service's backend and its login service (not the real service): one
 * small HTTPS server on this machine that speaks the client's protocol (app host /st/4, thumbnail
 * host /th/3, video host, search host /v1, and the login service's /st/4/telenorid calls). All
 * answers are computed from what was stored through it. It hands out "<name>[:port]" as every
 * host (name: "localhost", or one that the JVM resolves to this machine), so the app reaches it
 * after setting 1100 (login server) is set to host().
 *
 * Start: java -cp <classes+jackson> stubserver.StubServer [port (default 443)] [dataDir]
 * In tests: StubServer s = StubServer.start(0); ... s.close();   (start(0, "photoapp.example") for deep links)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements AutoCloseable {
    static final String KEYSTORE_PASSWORD = "changeit";

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Model model;
    private final File tempDir;
    private final LoginService login;
    private final AppService app;
    private final MediaService media;
    private final String host;

    private StubServer(int port, File dataDir, String name) throws Exception {
        tempDir = dataDir == null ? Files.createTempDirectory("stubserver").toFile() : null;
        model = new Model(dataDir != null ? dataDir : tempDir);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        int bound = server.getAddress().getPort();
        host = bound == 443 ? name : name + ":" + bound;
        media = new MediaService(model);
        app = new AppService(model, media, host);
        login = new LoginService(model, host);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) with a throw-away data folder. */
    public static StubServer start(int port) throws Exception {
        return new StubServer(port, null, "localhost");
    }

    /**
     * As start(port), handing out name (which the JVM must resolve to this machine, and the
     * certificate must carry) instead of localhost as every host.
     */
    public static StubServer start(int port, String name) throws Exception {
        return new StubServer(port, null, name);
    }

    /** Starts the server keeping its state in dataDir (created if missing). */
    public static StubServer start(int port, File dataDir) throws Exception {
        return new StubServer(port, dataDir, "localhost");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The host string handed out as login, app, thumb, video, search and download host. */
    public String host() {
        return host;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
        if (tempDir != null) {
            try (Stream<java.nio.file.Path> paths = Files.walk(tempDir.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            } catch (IOException ignored) {
            }
        }
    }

    // ---- seeding, for tests ----

    /** Creates the account (with its timeline job) if missing; returns its uuid. */
    public String addAccount(String username) {
        synchronized (model) {
            Model.Account a = model.accountByName(username);
            if (a == null) {
                a = model.createAccount(username);
                model.save();
            }
            return a.uuid;
        }
    }

    /** Issues a token for the account, as a finished sign-in would. */
    public String issueToken(String username) {
        synchronized (model) {
            addAccount(username);
            String token = model.issueToken(model.accountByName(username));
            model.save();
            return token;
        }
    }

    /** Stores a photo in the account's timeline as an upload would; returns the file uuid. */
    public String putPhoto(String username, String path, byte[] content, long ctime) {
        synchronized (model) {
            addAccount(username);
            Model.Account a = model.accountByName(username);
            Model.Job timeline = model.state.jobs.get(a.defaultJob);
            Map<String, String> params = new LinkedHashMap<>();
            params.put("path", path);
            params.put("ctime", Long.toString(ctime));
            params.put("mtime", Long.toString(ctime));
            try {
                String id = app.store(a, timeline, content, Model.sha1(content), params).id;
                model.save();
                return id;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A data protection consent of the account (facial_recognition, help_us_improve, ...), as the user gives it on the web. */
    public void setConsent(String username, String name, boolean given) {
        synchronized (model) {
            addAccount(username);
            model.accountByName(username).consents.put(name, given);
            model.save();
        }
    }

    /** Marks the account read-only (account_info's is_read_only_user), or not. */
    public void setReadOnly(String username, boolean readOnly) {
        synchronized (model) {
            addAccount(username);
            model.accountByName(username).readOnly = readOnly;
            model.save();
        }
    }

    public void setQuota(String username, long bytes) {
        synchronized (model) {
            addAccount(username);
            model.accountByName(username).maxSpace = bytes;
            model.save();
        }
    }

    public void setFeatureFlag(String name, int version) {
        synchronized (model) {
            Map<String, Object> flag = new LinkedHashMap<>();
            flag.put("version", version);
            flag.put("force_reset", 0);
            model.state.featureFlags.put(name, flag);
            model.save();
        }
    }

    /** value: String, Boolean, Long/Integer or Double. */
    public void setRemoteVariable(String name, Object value) {
        synchronized (model) {
            model.state.remoteVariables.put(name, value);
            model.save();
        }
    }

    /** An /external_urls entry (manage_telenor_id, support, support-contact, consent, welcome_faq); null removes it. */
    public void setExternalUrl(String name, String url) {
        synchronized (model) {
            if (url == null) {
                model.state.externalUrls.remove(name);
            } else {
                model.state.externalUrls.put(name, url);
            }
            model.save();
        }
    }

    /** A /cards section: section_title, show_as_swimlane, cards:[{id, theme, action_url, seen, ...}]. */
    public void addCardSection(String username, Map<String, Object> section) {
        synchronized (model) {
            addAccount(username);
            model.accountByName(username).cardSections.add(section);
            model.save();
        }
    }

    /** A /full_screen_cards entry: {template, card_id, values}. */
    public void addFullScreenCard(String username, Map<String, Object> card) {
        synchronized (model) {
            addAccount(username);
            model.accountByName(username).fullScreenCards.add(card);
            model.save();
        }
    }

    /** A /service_message entry: {uuid, generation, type, timestamp, options, content}. */
    public void addServiceMessage(String username, Map<String, Object> message) {
        synchronized (model) {
            addAccount(username);
            Map<String, Object> m = new LinkedHashMap<>(message);
            m.putIfAbsent("seen_generation", 0);
            model.accountByName(username).serviceMessages.add(m);
            model.save();
        }
    }

    /**
     * Stores a collection of the user's files (uuids of files it holds; the others are left out of
     * the answer) and a card in the "Collections" card section whose action_url is
     * capture-app://collections?url=<urlencoded URL>. Returns the collection's URL on the app host,
     * https://host()/st/4/collections/<uuid>, which DefaultApiClient.getCollection fetches.
     */
    public String addCollection(String username, String title, List<String> photoUuids, List<String> highlightUuids) {
        synchronized (model) {
            addAccount(username);
            String url = app.addCollection(model.accountByName(username), title, "manual", photoUuids, highlightUuids);
            model.save();
            return url;
        }
    }

    /**
     * Stores an instant of the user's timeline files (uuids; the others are left out of the answer).
     * Returns its URL on the app host, https://host()/st/4/jobs/<timeline>/instants/<uuid>, which
     * DefaultApiClient.getInstants fetches; capture-app://instants?url=<urlencoded URL> opens it.
     */
    public String addInstants(String username, String title, List<String> photoUuids) {
        synchronized (model) {
            addAccount(username);
            String url = app.addInstants(model.state.jobs.get(model.accountByName(username).defaultJob), title, photoUuids);
            model.save();
            return url;
        }
    }

    /** A place for the search filters: its name, OpenStreetMap id and the user's files taken there (added to an existing osmid). */
    public void addPlace(String username, String name, long osmid, List<String> fileUuids) {
        synchronized (model) {
            addAccount(username);
            Model.Account a = model.accountByName(username);
            Model.Place place = null;
            for (Model.Place p : a.places) {
                if (p.osmid == osmid) {
                    place = p;
                }
            }
            if (place == null) {
                place = new Model.Place();
                place.osmid = osmid;
                a.places.add(place);
            }
            place.name = name;
            for (String id : fileUuids) {
                if (!place.files.contains(id)) {
                    place.files.add(id);
                }
            }
            model.save();
        }
    }

    /** A person for the search filters: the name and the user's files they are in; returns the center face id. */
    public String addFace(String username, String name, List<String> fileUuids) {
        synchronized (model) {
            addAccount(username);
            Model.Face face = new Model.Face();
            face.name = name;
            face.centerFace = Model.newId();
            face.files.addAll(fileUuids);
            model.accountByName(username).faces.add(face);
            model.save();
            return face.centerFace;
        }
    }

    // ---- HTTP ----

    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Resp {
        int code = 200;
        String type = "application/json";
        byte[] body;
        File file;
        long from;
        long length = -1;
        final Map<String, String> headers = new LinkedHashMap<>();

        static Resp json(int code, Object value) {
            Resp r = new Resp();
            r.code = code;
            try {
                r.body = Model.JSON.writeValueAsBytes(value);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return r;
        }

        static Resp json(Object value) {
            return json(200, value);
        }

        static Resp bytes(String type, byte[] body) {
            Resp r = new Resp();
            r.type = type;
            r.body = body;
            return r;
        }

        static Resp empty() {
            return json(new LinkedHashMap<>());
        }

        Resp header(String name, Object value) {
            headers.put(name, String.valueOf(value));
            return this;
        }
    }

    static final class Req {
        final String method;
        final String path;
        final Map<String, String> q = new LinkedHashMap<>();
        final byte[] body;
        final String authorization;
        final String range;

        Req(HttpExchange ex, byte[] body) {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    q.put(decode(k), decode(v));
                }
            }
            this.body = body;
            authorization = ex.getRequestHeaders().getFirst("Authorization");
            range = ex.getRequestHeaders().getFirst("Range");
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        String param(String name) {
            return q.get(name);
        }

        String require(String name) {
            String v = q.get(name);
            if (v == null || v.isEmpty()) {
                throw new HttpError(400, "missing parameter: " + name);
            }
            return v;
        }

        long longParam(String name, long def) {
            String v = q.get(name);
            if (v == null || v.isEmpty()) {
                return def;
            }
            try {
                return (long) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                throw new HttpError(400, "bad number for " + name);
            }
        }

        boolean flag(String name) {
            String v = q.get(name);
            return "1".equals(v) || "true".equalsIgnoreCase(v);
        }

        /** The token from "Basic USER:token" / "Basic FOREIGN+PUBLIC:token [password]", else auth=. */
        String token() {
            if (authorization != null && authorization.startsWith("Basic ")) {
                try {
                    String userPass = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
                    int colon = userPass.indexOf(':');
                    if (colon >= 0) {
                        String rest = userPass.substring(colon + 1);
                        int space = rest.indexOf(' ');
                        return space < 0 ? rest : rest.substring(0, space);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
            return q.get("auth");
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            Req req = new Req(ex, body);
            ex.getResponseHeaders().set("X-Request-Id", Model.newId());
            resp = dispatch(req);
        } catch (HttpError e) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("error", e.getMessage());
            resp = Resp.json(e.code, err);
        } catch (Exception e) {
            e.printStackTrace();
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("error", "internal error: " + e);
            resp = Resp.json(500, err);
        }
        try {
            for (Map.Entry<String, String> h : resp.headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            if (resp.type != null) {
                ex.getResponseHeaders().set("Content-Type", resp.type);
            }
            if (resp.file != null) {
                ex.sendResponseHeaders(resp.code, resp.length == 0 ? -1 : resp.length);
                try (InputStream in = new FileInputStream(resp.file); OutputStream os = ex.getResponseBody()) {
                    in.skipNBytes(resp.from);
                    byte[] buf = new byte[65536];
                    long left = resp.length;
                    int n;
                    while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                        os.write(buf, 0, n);
                        left -= n;
                    }
                }
            } else {
                byte[] body = resp.body == null ? new byte[0] : resp.body;
                ex.sendResponseHeaders(resp.code, body.length == 0 ? -1 : body.length);
                if (body.length > 0) {
                    try (OutputStream os = ex.getResponseBody()) {
                        os.write(body);
                    }
                }
            }
        } finally {
            ex.close();
        }
    }

    private Resp dispatch(Req req) throws Exception {
        String p = req.path;
        if (p.startsWith("/st/4/telenorid/")) {
            synchronized (model) {
                return login.handle(req, p.substring("/st/4/telenorid/".length()));
            }
        }
        if (p.matches("/v1/jobs/[^/]+/instants/[^/]+")) {
            return app.handle(req, p.substring("/v1".length()), this);
        }
        if (p.startsWith("/th/3/") || p.startsWith("/v1/")) {
            return media.handle(req, auth(req, p.startsWith("/th/3/profile/")));
        }
        if (p.startsWith("/st/4/")) {
            return app.handle(req, p.substring("/st/4".length()), this);
        }
        throw new HttpError(404, "no such path: " + p);
    }

    /** The signed-in account, or null when optional; an unknown token is a 401. */
    Model.Account auth(Req req, boolean optional) {
        String token = req.token();
        synchronized (model) {
            Model.Account a = token == null ? null : model.account(model.state.tokens.get(token));
            if (a == null && !optional) {
                throw new HttpError(401, "not authenticated");
            }
            return a;
        }
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stubserver.keystore", "stubs/server/keystore.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        File dataDir = new File(args.length > 1 ? args[1] : "target/stubserver-data");
        StubServer s = start(port, dataDir);
        System.out.println("Stand-in server on https://" + s.host() + "/ (data in " + dataDir + ")");
        System.out.println("Point the app at it: setting 1100 (login server) = " + s.host());
    }
}
