// Stand-in for the app's web API (every call of AltspaceVrRetrofitService), its upgrade notice
// (/tau_nag.json) and Mandrill's messages/send.json, used for runs and tests on this machine only.
// It keeps its state in memory, seeded from stubs/server/seed.json, and binds 127.0.0.1 only.
package stubserver;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Layout, all under http://127.0.0.1:PORT (default 18765):
 * the API root is the base URL itself (paths /api/..., /users/...), the upgrade notice is
 * /tau_nag.json, Mandrill's root URL is /mandrill/ and images (spaces, events, templates, photos)
 * are /images/NAME.png.
 */
public class StubServer {
    public static final int DEFAULT_PORT = 18765;
    public static final String COOKIE_NAME = "_stub_session";
    /** The app parses "yyyy-MM-dd'T'HH:mm:ss.SSSZ" and "...SSSZZZZZ"; on the JVM both read "+0000". */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).withZone(ZoneOffset.UTC);
    private static final long MINUTE = 60_000L;
    private static final long HANGOUT_LENGTH = 4 * 60 * MINUTE;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private final int requestedPort;
    private final Path seedPath;
    private final ObjectMapper json = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private ServerSocket server;
    private ExecutorService executor;
    private final Set<Socket> open = new HashSet<>();

    // State, guarded by this.
    private long seededAt;
    private int nextId;
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, String> signinKeys = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> deviceBindings = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> spaces = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> events = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> templates = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> hangouts = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> photos = new LinkedHashMap<>();
    private final List<List<String>> friendships = new ArrayList<>();
    private final List<List<String>> follows = new ArrayList<>();
    private Map<String, Object> upgradeNotice;
    private final List<Map<String, Object>> sentMails = new ArrayList<>();
    private final List<Map<String, Object>> passwordResets = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, byte[]> imageCache = new HashMap<>();

    private static final class Session {
        final String id;
        final String csrf;
        String userId;

        Session(String id, String csrf, String userId) {
            this.id = id;
            this.csrf = csrf;
            this.userId = userId;
        }
    }

    /** A parsed request; session is the one named by its Cookie, or null. */
    private static final class Req {
        String method;
        String path;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> form = new LinkedHashMap<>();
        /** Header names in lower case. */
        Map<String, List<String>> headers = new LinkedHashMap<>();
        String uri;
        byte[] body;
        Session session;
        String host;
    }

    private static final class Resp {
        final int status;
        final byte[] body;
        final String type;

        Resp(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    public StubServer(int port) {
        this(port, null);
    }

    /** seed may be null: then -Dstubserver.seed, stubs/server/seed.json from the working directory up, or the class path. */
    public StubServer(int port, Path seed) {
        this.requestedPort = port;
        this.seedPath = seed;
        reset();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path seed = args.length > 1 ? Paths.get(args[1]) : null;
        StubServer s = new StubServer(port, seed);
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Stand-in server on " + s.baseUrl() + " (upgrade notice at /tau_nag.json, Mandrill under /mandrill/)");
        Thread.currentThread().join(); // the server's threads are daemons
    }

    /** Binds 127.0.0.1 and answers on daemon threads until stop(). */
    public synchronized void start() {
        if (server != null) return;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 50);
        } catch (IOException e) {
            server = null;
            throw new IllegalStateException("cannot bind 127.0.0.1:" + requestedPort, e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        ServerSocket listening = server;
        ExecutorService pool = executor;
        pool.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    synchronized (open) {
                        open.add(socket);
                    }
                    pool.execute(() -> serve(socket));
                } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                    // closed by stop()
                }
            }
        });
    }

    public synchronized void stop() {
        if (server == null) return;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (open) {
            for (Socket s : open) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            open.clear();
        }
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    // ---- accessors for runs and tests -------------------------------------------------------

    /** The bound port (the requested one, or the one picked when 0 was asked for). */
    public synchronized int port() {
        return server != null ? server.getLocalPort() : requestedPort;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Each accepted Mandrill message: key, to [{email,name}], subject, html, text, from_email, from_name. */
    public synchronized List<Map<String, Object>> sentMails() {
        return copyList(sentMails);
    }

    /** Each recorded reset: email, user_id, requested_at. */
    public synchronized List<Map<String, Object>> passwordResets() {
        return copyList(passwordResets);
    }

    /** Users by user_id, with their stored fields (password, email, current_space_sid, ...). */
    public synchronized Map<String, Map<String, Object>> users() {
        return copyMap(users);
    }

    /** Device bindings by user_device_binding_id: user_id, device_id, device_type. */
    public synchronized Map<String, Map<String, Object>> deviceBindings() {
        return copyMap(deviceBindings);
    }

    /** Hangouts by hangout_id: name, user_id, space_template_id, space_sid, start_ms, end_ms. */
    public synchronized Map<String, Map<String, Object>> hangouts() {
        return copyMap(hangouts);
    }

    /** Session id (the cookie value) to signed-in user id, or null for a session not signed in. */
    public synchronized Map<String, String> sessionUsers() {
        Map<String, String> out = new LinkedHashMap<>();
        for (Session s : sessions.values()) out.put(s.id, s.userId);
        return out;
    }

    /** Sign-in key to user id. */
    public synchronized Map<String, String> signinKeys() {
        return new LinkedHashMap<>(signinKeys);
    }

    /** "METHOD path" of every request answered, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Replaces the upgrade notice (title, message, link); null means none (answered 204). */
    public synchronized void setUpgradeNotice(Map<String, Object> notice) {
        upgradeNotice = notice == null ? null : new LinkedHashMap<>(notice);
    }

    /** Drops every change and loads the seed again; times are relative to now. */
    private synchronized void reset() {
        Map<String, Object> seed = readSeed();
        seededAt = System.currentTimeMillis();
        nextId = 10000;
        for (Map<?, ?> m : List.of(users, sessions, signinKeys, deviceBindings, spaces, events, templates,
                hangouts, photos)) {
            m.clear();
        }
        friendships.clear();
        follows.clear();
        sentMails.clear();
        passwordResets.clear();
        requests.clear();
        imageCache.clear();
        for (Map<String, Object> u : maps(seed.get("users"))) {
            Map<String, Object> user = new LinkedHashMap<>(u);
            long days = num(user.remove("created_days_ago"));
            user.put("created_ms", seededAt - days * 24 * 60 * MINUTE);
            users.put(str(user.get("user_id")), user);
        }
        Object keys = seed.get("signin_keys");
        if (keys instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) keys).entrySet()) signinKeys.put(str(e.getKey()), str(e.getValue()));
        }
        for (Map<String, Object> s : maps(seed.get("spaces"))) {
            Map<String, Object> space = new LinkedHashMap<>(s);
            space.putIfAbsent("listed", true);
            spaces.put(str(space.get("space_sid")), space);
        }
        for (Map<String, Object> e : maps(seed.get("events"))) {
            Map<String, Object> ev = new LinkedHashMap<>(e);
            long start = seededAt + num(ev.remove("start_minutes")) * MINUTE;
            ev.put("start_ms", start);
            ev.put("end_ms", start + num(ev.remove("duration_minutes")) * MINUTE);
            events.put(str(ev.get("event_id")), ev);
        }
        for (Map<String, Object> t : maps(seed.get("templates"))) {
            templates.put(str(t.get("space_template_id")), new LinkedHashMap<>(t));
        }
        for (Map<String, Object> h : maps(seed.get("hangouts"))) {
            long start = seededAt + num(h.get("start_minutes")) * MINUTE;
            addHangout(str(h.get("hangout_id")), str(h.get("name")), str(h.get("user_id")),
                    str(h.get("space_template_id")), start, start + num(h.get("duration_minutes")) * MINUTE);
        }
        for (Map<String, Object> p : maps(seed.get("photos"))) {
            Map<String, Object> photo = new LinkedHashMap<>(p);
            photo.put("created_ms", seededAt - num(photo.remove("taken_minutes_ago")) * MINUTE);
            photos.put(str(photo.get("photo_id")), photo);
        }
        for (Object pair : list(seed.get("friendships"))) friendships.add(strings(pair));
        for (Object pair : list(seed.get("follows"))) follows.add(strings(pair));
        Object notice = seed.get("upgrade_notice");
        upgradeNotice = notice instanceof Map ? new LinkedHashMap<>(cast(notice)) : null;
    }

    // ---- HTTP plumbing ----------------------------------------------------------------------

    // The JDK's com.sun.net.httpserver writes header names as "Set-cookie", while the app's
    // ApiUtil looks for exactly "Set-Cookie"; so this is a small HTTP/1.1 loop of its own.
    private void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            boolean keepAlive = true;
            while (keepAlive) {
                Req r = read(in);
                if (r == null) return;
                String connection = first(r, "connection");
                keepAlive = !"close".equalsIgnoreCase(connection);
                Resp resp;
                String cookie = null;
                synchronized (this) {
                    requests.add(r.method + " " + r.uri);
                    try {
                        resp = route(r);
                    } catch (Exception e) {
                        resp = error(500, "Stand-in server error: " + e);
                    }
                    if (r.session != null) cookie = COOKIE_NAME + "=" + r.session.id + "; path=/; HttpOnly";
                }
                boolean noBody = resp.status == 204 || "HEAD".equals(r.method);
                StringBuilder head = new StringBuilder("HTTP/1.1 ").append(resp.status).append(' ')
                        .append(reason(resp.status)).append("\r\n");
                head.append("Content-Type: ").append(resp.type).append("\r\n");
                if (resp.status != 204) head.append("Content-Length: ").append(resp.body.length).append("\r\n");
                if (cookie != null) head.append("Set-Cookie: ").append(cookie).append("\r\n");
                head.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
                if (!noBody) out.write(resp.body);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away or idled out
        } finally {
            synchronized (open) {
                open.remove(socket);
            }
        }
    }

    /** Reads one request, or null at the end of the stream. */
    private Req read(InputStream in) throws IOException {
        String line = line(in);
        while (line != null && line.isEmpty()) line = line(in);
        if (line == null) return null;
        String[] parts = line.split(" ");
        if (parts.length < 2) throw new IOException("bad request line: " + line);
        Req r = new Req();
        r.method = parts[0].toUpperCase(Locale.ROOT);
        r.uri = parts[1];
        for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
            int colon = h.indexOf(':');
            if (colon <= 0) continue;
            r.headers.computeIfAbsent(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                    .add(h.substring(colon + 1).trim());
        }
        URI uri = URI.create(r.uri);
        r.path = uri.getPath();
        r.host = first(r, "host");
        parsePairs(uri.getRawQuery(), r.query);
        if ("chunked".equalsIgnoreCase(first(r, "transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0;
                 size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
                body.write(in.readNBytes(size));
                line(in);
            }
            for (String t = line(in); t != null && !t.isEmpty(); t = line(in)) { }
            r.body = body.toByteArray();
        } else {
            String length = first(r, "content-length");
            r.body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
        }
        String type = first(r, "content-type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            parsePairs(new String(r.body, StandardCharsets.UTF_8), r.form);
        }
        List<String> cookies = r.headers.get("cookie");
        if (cookies != null) {
            synchronized (this) {
                for (String header : cookies) {
                    for (String part : header.split(";")) {
                        String[] kv = part.trim().split("=", 2);
                        if (kv.length == 2 && kv[0].equals(COOKIE_NAME) && sessions.containsKey(kv[1])) {
                            r.session = sessions.get(kv[1]);
                        }
                    }
                }
            }
        }
        return r;
    }

    private static String first(Req r, String name) {
        List<String> values = r.headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') sb.append((char) c);
        }
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 422: return "Unprocessable Entity";
            default: return status >= 500 ? "Internal Server Error" : "Status";
        }
    }

    private static void parsePairs(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private String[] match(String path, String regex) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) return null;
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++) groups[i] = m.group(i + 1);
        return groups;
    }

    private Resp route(Req r) throws Exception {
        String p = r.path;
        String m = r.method;
        String[] g;
        // No session needed.
        if (m.equals("GET") && p.equals("/api/session.json")) return session(r);
        if (m.equals("POST") && p.equals("/users/sign_in.json")) return signIn(r);
        if (m.equals("POST") && p.equals("/api/public/users.json")) return register(r);
        if (m.equals("POST") && p.equals("/users/password.json")) return forgotPassword(r);
        if (m.equals("GET") && (g = match(p, "/api/signin_keys/([^/]+)")) != null) return signinKeyUsable(g[0]);
        if (p.startsWith("/api/user_device_bindings")) return deviceBinding(r);
        if (m.equals("GET") && p.equals("/tau_nag.json")) {
            return upgradeNotice == null ? new Resp(204, new byte[0], "application/json") : ok(upgradeNotice);
        }
        if (m.equals("POST") && p.equals("/mandrill/messages/send.json")) return mandrillSend(r);
        if ((m.equals("GET") || m.equals("HEAD")) && (g = match(p, "/images/([A-Za-z0-9_.-]+)\\.png")) != null) {
            return new Resp(200, image(g[0]), "image/png");
        }
        if (!p.startsWith("/api/")) return error(404, "Not found: " + p);

        // Everything else under /api needs a signed-in session.
        Map<String, Object> me = currentUser(r);
        if (me == null) return error(401, "You need to sign in or sign up before continuing.");
        String myId = str(me.get("user_id"));
        long now = System.currentTimeMillis();

        if (m.equals("GET") && p.equals("/api/users/me")) return ok(Map.of("users", List.of(userJson(me, r))));
        if (m.equals("GET") && p.equals("/api/users/online.json")) {
            List<Object> online = new ArrayList<>();
            for (Map<String, Object> u : users.values()) if (bool(u.get("online"))) online.add(userJson(u, r));
            return ok(Map.of("users", online));
        }
        if ((g = match(p, "/api/users/([^/]+)/connections/(followers|following)")) != null && m.equals("GET")) {
            if (!users.containsKey(g[0])) return error(404, "User not found");
            boolean followers = g[1].equals("followers");
            List<Object> out = new ArrayList<>();
            for (List<String> f : follows) {
                String other = followers ? (f.get(1).equals(g[0]) ? f.get(0) : null) : (f.get(0).equals(g[0]) ? f.get(1) : null);
                if (other != null && users.containsKey(other)) out.add(userJson(users.get(other), r));
            }
            return ok(Map.of(followers ? "followers" : "followings", out));
        }
        if ((g = match(p, "/api/users/([^/]+)\\.json")) != null) {
            Map<String, Object> u = users.get(g[0]);
            if (u == null) return error(404, "User not found");
            if (m.equals("GET")) return ok(Map.of("users", List.of(userJson(u, r))));
            if (m.equals("PATCH") || m.equals("PUT")) return updateUser(r, me, u);
        }
        if (m.equals("GET") && (g = match(p, "/api/users/([^/.]+)")) != null) {
            Map<String, Object> u = users.get(g[0]);
            return u == null ? error(404, "User not found") : ok(userJson(u, r));
        }
        if (m.equals("GET") && (p.equals("/api/home.json") || p.equals("/api/socializes/all"))) {
            boolean all = p.equals("/api/socializes/all");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> s : spaces.values()) {
                boolean show = all ? !members(str(s.get("space_sid"))).isEmpty() : bool(s.get("listed"));
                if (show) out.add(spaceJson(s, r));
            }
            return ok(Map.of("spaces", out));
        }
        if (m.equals("GET") && p.equals("/api/home/recommended")) {
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> s : spaces.values()) {
                if (bool(s.get("recommended"))) items.add(item("Space", spaceJson(s, r)));
            }
            for (Map<String, Object> e : currentEvents(now)) items.add(item("Event", eventJson(e, r)));
            return ok(Map.of("items", items));
        }
        if (m.equals("GET") && (g = match(p, "/api/spaces/([^/]+?)(\\.json)?")) != null) {
            Map<String, Object> s = spaces.get(g[0]);
            return s == null ? error(404, "Space not found") : ok(Map.of("spaces", List.of(spaceJson(s, r))));
        }
        if (m.equals("GET") && (g = match(p, "/api/events/(all|featured\\.json|my\\.json|[^/]+\\.json)")) != null) {
            List<Object> out = new ArrayList<>();
            String which = g[0];
            for (Map<String, Object> e : currentEvents(now)) {
                boolean take;
                if (which.equals("all")) take = true;
                else if (which.equals("featured.json")) take = bool(e.get("is_featured"));
                else if (which.equals("my.json")) take = strings(e.get("attendee_ids")).contains(myId);
                else take = str(e.get("event_id")).equals(which.substring(0, which.length() - 5));
                if (take) out.add(eventJson(e, r));
            }
            // One event by id answers an empty list when it is unknown or has ended.
            return ok(Map.of("events", out));
        }
        if (m.equals("GET") && p.equals("/api/friendships/friends")) {
            List<Object> out = new ArrayList<>();
            int n = 0;
            for (List<String> f : friendships) {
                n++;
                String other = f.get(0).equals(myId) ? f.get(1) : f.get(1).equals(myId) ? f.get(0) : null;
                if (other == null || !users.containsKey(other)) continue;
                Map<String, Object> fs = new LinkedHashMap<>();
                fs.put("friendship_id", String.valueOf(n));
                fs.put("friend", userJson(users.get(other), r));
                out.add(fs);
            }
            return ok(Map.of("friendships", out));
        }
        if (p.equals("/api/hangouts.json")) {
            if (m.equals("POST")) return createHangout(r, me);
            if (m.equals("GET")) {
                boolean activeOnly = "active".equals(r.query.get("state"));
                List<Map<String, Object>> mine = new ArrayList<>();
                for (Map<String, Object> h : hangouts.values()) {
                    if (str(h.get("user_id")).equals(myId) && (!activeOnly || num(h.get("end_ms")) >= now)) mine.add(h);
                }
                mine.sort(Comparator.comparingLong((Map<String, Object> h) -> num(h.get("start_ms"))).reversed());
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> h : mine) out.add(hangoutJson(h, r));
                return ok(Map.of("hangouts", out));
            }
        }
        if (m.equals("GET") && (g = match(p, "/api/hangouts/([^/]+)\\.json")) != null) {
            Map<String, Object> h = hangouts.get(g[0]);
            return h == null ? error(404, "Hangout not found") : ok(hangoutJson(h, r));
        }
        if (m.equals("GET") && p.equals("/api/space_templates/hangouts.json")) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> t : templates.values()) out.add(templateJson(t, r));
            return ok(Map.of("space_templates", out));
        }
        if (m.equals("GET") && p.equals("/api/photos/my.json")) {
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Map<String, Object> ph : photos.values()) if (str(ph.get("user_id")).equals(myId)) mine.add(ph);
            mine.sort(Comparator.comparingLong((Map<String, Object> ph) -> num(ph.get("created_ms"))).reversed());
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> ph : mine) out.add(photoJson(ph, r));
            return ok(Map.of("photos", out));
        }
        return error(404, "Not found: " + m + " " + p);
    }

    // ---- sessions, sign in, registration ----------------------------------------------------

    private Session newSession(String userId) {
        Session s = new Session(token(16), token(24), userId);
        sessions.put(s.id, s);
        return s;
    }

    private Map<String, Object> currentUser(Req r) {
        return r.session == null || r.session.userId == null ? null : users.get(r.session.userId);
    }

    private Resp session(Req r) {
        if (r.session == null) r.session = newSession(null);
        return ok(Map.of("authenticity_token", r.session.csrf));
    }

    private Resp signIn(Req r) {
        String key = r.form.get("signin_key");
        if (key != null) {
            String uid = signinKeys.get(key);
            Map<String, Object> u = uid == null ? null : users.get(uid);
            if (u == null) return error(401, "Failed to Login: the sign-in key is not valid.");
            r.session = newSession(uid);
            return json(201, Map.of("user", signedInUserJson(u)));
        }
        String email = r.form.get("user[email]");
        String password = r.form.get("user[password]");
        Map<String, Object> u = userByEmail(email);
        if (u == null || password == null || !password.equals(u.get("password"))) {
            return error(401, "Invalid email or password.");
        }
        String uid = str(u.get("user_id"));
        r.session = newSession(uid);
        String newKey = token(16);
        signinKeys.put(newKey, uid);
        return json(201, signedInJson(u, newKey));
    }

    private Resp signinKeyUsable(String key) {
        String uid = signinKeys.get(key);
        return ok(Map.of("signin_key_usable", uid != null && users.containsKey(uid)));
    }

    private Resp register(Req r) {
        Map<String, String> f = r.form;
        String first = f.get("user[first_name]"), last = f.get("user[last_name]");
        String username = f.get("user[username]"), email = f.get("user[email]");
        String password = f.get("user[password]"), confirmation = f.get("user[password_confirmation]");
        String problem = null;
        if (blank(first)) problem = "First name can't be blank";
        else if (blank(last)) problem = "Last name can't be blank";
        else if (blank(username)) problem = "Username can't be blank";
        else if (blank(email) || !EMAIL.matcher(email).matches()) problem = "Email is invalid";
        else if (blank(password) || password.length() < 8) problem = "Password is too short (minimum is 8 characters)";
        else if (confirmation != null && !confirmation.equals(password)) problem = "Password confirmation doesn't match Password";
        else if (!"true".equals(f.get("user[agree_tos]"))) problem = "Terms of service must be accepted";
        else if (userByEmail(email) != null) problem = "Email has already been taken";
        else if (userByUsername(username) != null) problem = "Username has already been taken";
        if (problem != null) return error(422, problem);
        String id = String.valueOf(nextId++);
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("user_id", id);
        u.put("email", email);
        u.put("password", password);
        u.put("first_name", first);
        u.put("last_name", last);
        u.put("display_name", username);
        u.put("username", username);
        u.put("online", false);
        u.put("current_space_sid", null);
        u.put("created_ms", System.currentTimeMillis());
        u.put("email_opt_in", "true".equals(f.get("user[email_opt_in]")));
        u.put("needs_to_set_basic_profile", false);
        u.put("needs_to_set_extended_profile", false);
        u.put("needs_to_set_password", false);
        u.put("initial_space_sid", null);
        users.put(id, u);
        r.session = newSession(id);
        return json(201, registeredJson(u));
    }

    private Resp forgotPassword(Req r) {
        String email = r.form.get("user[email]");
        Map<String, Object> u = userByEmail(email);
        if (u == null) return error(422, "Email not found");
        Map<String, Object> reset = new LinkedHashMap<>();
        reset.put("email", u.get("email"));
        reset.put("user_id", u.get("user_id"));
        reset.put("requested_at", time(System.currentTimeMillis()));
        passwordResets.add(reset);
        return json(201, Map.of());
    }

    private Resp updateUser(Req r, Map<String, Object> me, Map<String, Object> u) {
        if (me != u) return error(403, "You can only change your own account.");
        Map<String, String> f = r.form;
        String email = f.get("user[email]"), username = f.get("user[username]"), password = f.get("user[password]");
        if (email != null) {
            Map<String, Object> other = userByEmail(email);
            if (!EMAIL.matcher(email).matches()) return error(422, "Email is invalid");
            if (other != null && other != u) return error(422, "Email has already been taken");
        }
        if (username != null) {
            Map<String, Object> other = userByUsername(username);
            if (blank(username)) return error(422, "Username can't be blank");
            if (other != null && other != u) return error(422, "Username has already been taken");
        }
        if (password != null && !password.isEmpty() && password.length() < 8) {
            return error(422, "Password is too short (minimum is 8 characters)");
        }
        for (String field : List.of("first_name", "last_name", "username", "email", "initial_space_sid")) {
            String v = f.get("user[" + field + "]");
            if (v != null) u.put(field, v);
        }
        if (password != null && !password.isEmpty()) u.put("password", password);
        for (String field : List.of("email_opt_in", "needs_to_set_basic_profile", "needs_to_set_extended_profile",
                "needs_to_set_password")) {
            String v = f.get("user[" + field + "]");
            if (v != null) u.put(field, "true".equals(v));
        }
        return ok(Map.of());
    }

    // ---- device bindings (kept per device; they need no signed-in user) ---------------------

    private Resp deviceBinding(Req r) {
        String m = r.method;
        String[] g;
        if (m.equals("GET") && r.path.equals("/api/user_device_bindings/search")) {
            Map<String, Object> b = bindingFor(r.query.get("device_id"), r.query.get("device_type"));
            return b == null ? error(404, "No device binding found") : ok(bindingJson(b));
        }
        if (m.equals("POST") && r.path.equals("/api/user_device_bindings.json")) {
            String deviceId = r.form.get("user_device_binding[device_id]");
            String type = r.form.get("user_device_binding[device_type]");
            if (blank(deviceId)) return error(422, "Device can't be blank");
            Map<String, Object> b = bindingFor(deviceId, type);
            boolean created = b == null;
            if (created) {
                b = new LinkedHashMap<>();
                String id = String.valueOf(nextId++);
                b.put("user_device_binding_id", id);
                b.put("device_id", deviceId);
                b.put("device_type", type);
                deviceBindings.put(id, b);
            }
            b.put("user_id", r.form.get("user_device_binding[user_id]"));
            return json(created ? 201 : 200, bindingJson(b));
        }
        if ((g = match(r.path, "/api/user_device_bindings/([^/]+)\\.json")) != null) {
            Map<String, Object> b = deviceBindings.get(g[0]);
            if (b == null) return error(404, "No device binding " + g[0]);
            if (m.equals("DELETE")) {
                deviceBindings.remove(g[0]);
                return new Resp(204, new byte[0], "application/json");
            }
            if (m.equals("PATCH") || m.equals("PUT")) {
                String uid = r.form.get("user_device_binding[user_id]");
                if (uid != null) b.put("user_id", uid);
                return ok(bindingJson(b));
            }
        }
        return error(404, "Not found: " + m + " " + r.path);
    }

    private Map<String, Object> bindingFor(String deviceId, String type) {
        for (Map<String, Object> b : deviceBindings.values()) {
            if (str(b.get("device_id")).equals(deviceId) && (type == null || type.equals(b.get("device_type")))) return b;
        }
        return null;
    }

    // ---- hangouts ---------------------------------------------------------------------------

    private Map<String, Object> addHangout(String id, String name, String userId, String templateId, long start, long end) {
        Map<String, Object> t = templates.get(templateId);
        String spaceSid = "hangout-" + id;
        Map<String, Object> space = new LinkedHashMap<>();
        space.put("space_sid", spaceSid);
        space.put("name", name);
        space.put("description", "A VR call.");
        space.put("space_template_sid", t == null ? null : t.get("space_template_sid"));
        space.put("environment_asset_bundle_scene", t == null ? null : t.get("space_template_sid") + "_scene");
        space.put("recommended", false);
        space.put("listed", false);
        spaces.put(spaceSid, space);
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("hangout_id", id);
        h.put("name", name);
        h.put("user_id", userId);
        h.put("space_template_id", templateId);
        h.put("space_sid", spaceSid);
        h.put("start_ms", start);
        h.put("end_ms", end);
        hangouts.put(id, h);
        return h;
    }

    private Resp createHangout(Req r, Map<String, Object> me) {
        String userId = r.form.get("hangout[user_id]");
        if (blank(userId)) userId = str(me.get("user_id"));
        String templateId = r.form.get("hangout[space_template_id]");
        String name = r.form.get("hangout[name]");
        if (!users.containsKey(userId)) return error(422, "User not found");
        if (templateId == null || !templates.containsKey(templateId)) return error(422, "Space template not found");
        if (blank(name)) return error(422, "Name can't be blank");
        long now = System.currentTimeMillis();
        Map<String, Object> h = addHangout(String.valueOf(nextId++), name, userId, templateId, now, now + HANGOUT_LENGTH);
        return json(201, hangoutJson(h, r));
    }

    // ---- Mandrill ---------------------------------------------------------------------------

    private Resp mandrillSend(Req r) throws IOException {
        Map<String, Object> body = json.readValue(r.body, new TypeReference<Map<String, Object>>() { });
        Object message = body.get("message");
        // Any non-blank key is accepted here. Mandrill itself answers Invalid_Key for a key it
        // does not know; this stub gives that error only when the key is blank or missing.
        if (blank(str(body.get("key")))) return mandrillError("Invalid_Key", "Invalid API key");
        if (!(message instanceof Map)) return mandrillError("ValidationError", "You must specify a message value");
        Map<String, Object> msg = cast(message);
        List<Map<String, Object>> to = new ArrayList<>();
        for (Map<String, Object> rcpt : maps(msg.get("to"))) {
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("email", rcpt.get("email"));
            t.put("name", rcpt.get("name"));
            to.add(t);
        }
        if (to.isEmpty()) return mandrillError("ValidationError", "No recipients");
        Map<String, Object> kept = new LinkedHashMap<>();
        kept.put("key", body.get("key"));
        kept.put("to", to);
        for (String k : List.of("subject", "html", "text", "from_email", "from_name")) kept.put(k, msg.get(k));
        // The message is only recorded, and sentMails() can read it back. Every recipient is
        // reported as sent with a fresh random _id, where Mandrill delivers the mail and can
        // report a recipient as queued, rejected or invalid instead.
        sentMails.add(kept);
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> t : to) {
            Map<String, Object> res = new LinkedHashMap<>();
            res.put("email", t.get("email"));
            res.put("status", "sent");
            res.put("reject_reason", null);
            res.put("_id", token(16));
            results.add(res);
        }
        return ok(results);
    }

    private Resp mandrillError(String name, String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("status", "error");
        e.put("code", -1);
        e.put("name", name);
        e.put("message", message);
        return json(500, e);
    }

    // ---- JSON shapes, as the app's vo classes read them -------------------------------------

    private String base(Req r) {
        return "http://" + (r.host != null ? r.host : "127.0.0.1:" + port());
    }

    /** UserVo. user_avatar is left out: UserListAdapter then skips the avatar picture. */
    private Map<String, Object> userJson(Map<String, Object> u, Req r) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("user_id", u.get("user_id"));
        j.put("created_at", time(num(u.get("created_ms"))));
        j.put("display_name", u.get("display_name"));
        j.put("first_name", u.get("first_name"));
        j.put("last_name", u.get("last_name"));
        j.put("username", u.get("username"));
        boolean online = bool(u.get("online"));
        j.put("online", online);
        Object sid = u.get("current_space_sid");
        j.put("current_space", online && sid != null ? Map.of("space_sid", sid) : null);
        return j;
    }

    /** SignedInWithSigninKeyVo.user: the profile the account form is filled from. */
    private Map<String, Object> signedInUserJson(Map<String, Object> u) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("user_id", u.get("user_id"));
        j.put("first_name", u.get("first_name"));
        j.put("last_name", u.get("last_name"));
        j.put("username", u.get("username"));
        j.put("unconfirmed_email", u.get("email"));
        j.put("email_opt_in", bool(u.get("email_opt_in")));
        return j;
    }

    /** SignedInVo. */
    private Map<String, Object> signedInJson(Map<String, Object> u, String key) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("signin_key", key);
        return j;
    }

    /** RegisteredVo. */
    private Map<String, Object> registeredJson(Map<String, Object> u) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("user_id", u.get("user_id"));
        return j;
    }

    /** DeviceBindingsVo. */
    private Map<String, Object> bindingJson(Map<String, Object> b) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("user_device_binding_id", b.get("user_device_binding_id"));
        return j;
    }

    private List<Map<String, Object>> members(String spaceSid) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> u : users.values()) {
            if (bool(u.get("online")) && spaceSid.equals(u.get("current_space_sid"))) out.add(u);
        }
        return out;
    }

    /** SpaceVo; its members are the online users whose current space it is. */
    private Map<String, Object> spaceJson(Map<String, Object> s, Req r) {
        String sid = str(s.get("space_sid"));
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("space_sid", sid);
        j.put("altspace_url", base(r) + "/spaces/" + sid);
        List<Object> members = new ArrayList<>();
        for (Map<String, Object> u : members(sid)) members.add(userJson(u, r));
        j.put("members", members);
        j.put("space_template_sid", s.get("space_template_sid"));
        j.put("name", s.get("name"));
        j.put("description", s.get("description"));
        j.put("screenshot_url", base(r) + "/images/space-" + sid + ".png");
        j.put("environment_asset_bundle_scene", s.get("environment_asset_bundle_scene"));
        return j;
    }

    private List<Map<String, Object>> currentEvents(long now) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> e : events.values()) if (num(e.get("end_ms")) >= now) out.add(e);
        out.sort(Comparator.comparingLong(e -> num(e.get("start_ms"))));
        return out;
    }

    /** EventVo: duration in milliseconds, pending_space.space a SpaceVo. */
    private Map<String, Object> eventJson(Map<String, Object> e, Req r) {
        long start = num(e.get("start_ms")), end = num(e.get("end_ms"));
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("event_id", num(e.get("event_id")));
        j.put("preview_image_url", base(r) + "/images/event-" + e.get("event_id") + ".png");
        j.put("description", e.get("description"));
        j.put("name", e.get("name"));
        j.put("start_time", time(start));
        j.put("end_time", time(end));
        j.put("duration", end - start);
        j.put("event_organizer_name", e.get("event_organizer_name"));
        j.put("is_featured", bool(e.get("is_featured")));
        Map<String, Object> space = spaces.get(str(e.get("space_sid")));
        j.put("pending_space", space == null ? null : Map.of("space", spaceJson(space, r)));
        return j;
    }

    private static Map<String, Object> item(String type, Map<String, Object> item) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("item_type", type);
        j.put("item", item);
        return j;
    }

    /** CallVo. */
    private Map<String, Object> hangoutJson(Map<String, Object> h, Req r) {
        Map<String, Object> t = templates.get(str(h.get("space_template_id")));
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("hangout_id", h.get("hangout_id"));
        j.put("name", h.get("name"));
        j.put("user_id", h.get("user_id"));
        j.put("space_template_id", h.get("space_template_id"));
        j.put("image_large", t == null ? null : templateImage(t, r));
        j.put("start_time", time(num(h.get("start_ms"))));
        j.put("end_time", time(num(h.get("end_ms"))));
        j.put("space", spaceJson(spaces.get(str(h.get("space_sid"))), r));
        return j;
    }

    private String templateImage(Map<String, Object> t, Req r) {
        return base(r) + "/images/template-" + t.get("space_template_sid") + ".png";
    }

    /** HangoutTemplateVo. */
    private Map<String, Object> templateJson(Map<String, Object> t, Req r) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("space_template_id", t.get("space_template_id"));
        j.put("space_template_sid", t.get("space_template_sid"));
        j.put("name", t.get("name"));
        j.put("activity_name", t.get("activity_name"));
        j.put("image_large", templateImage(t, r));
        return j;
    }

    /** PhotoVo: the picture is served by this server. */
    private Map<String, Object> photoJson(Map<String, Object> ph, Req r) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("photo_id", ph.get("photo_id"));
        j.put("primary_image_url", base(r) + "/images/photo-" + ph.get("photo_id") + ".png");
        j.put("created_at", time(num(ph.get("created_ms"))));
        return j;
    }

    // ---- images -----------------------------------------------------------------------------

    /** A solid PNG: a photo's seed colour, or one made from the name. */
    private byte[] image(String name) throws IOException {
        byte[] cached = imageCache.get(name);
        if (cached != null) return cached;
        Color color = new Color(0x808080 ^ (name.hashCode() & 0x7f7f7f));
        int w = 320, h = 180;
        if (name.startsWith("photo-")) {
            w = 640;
            h = 480;
            Map<String, Object> ph = photos.get(name.substring(6));
            if (ph != null && ph.get("color") != null) color = Color.decode(str(ph.get("color")));
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        imageCache.put(name, out.toByteArray());
        return out.toByteArray();
    }

    // ---- helpers ----------------------------------------------------------------------------

    private Resp ok(Object body) {
        return json(200, body);
    }

    private Resp json(int status, Object body) {
        try {
            return new Resp(status, json.writeValueAsBytes(body), "application/json; charset=utf-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A failed call: its status and a short body, {"error": message}. */
    private Resp error(int status, String message) {
        return json(status, Map.of("error", message));
    }

    private Map<String, Object> userByEmail(String email) {
        if (email == null) return null;
        for (Map<String, Object> u : users.values()) if (email.trim().equalsIgnoreCase(str(u.get("email")))) return u;
        return null;
    }

    private Map<String, Object> userByUsername(String name) {
        if (name == null) return null;
        for (Map<String, Object> u : users.values()) if (name.trim().equalsIgnoreCase(str(u.get("username")))) return u;
        return null;
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String time(long ms) {
        return TIME.format(Instant.ofEpochMilli(ms));
    }

    private Map<String, Object> readSeed() {
        try {
            Path p = seedPath;
            if (p == null && System.getProperty("stubserver.seed") != null) p = Paths.get(System.getProperty("stubserver.seed"));
            if (p == null) {
                for (Path dir = Paths.get("").toAbsolutePath(); dir != null && p == null; dir = dir.getParent()) {
                    Path candidate = dir.resolve("stubs/server/seed.json");
                    if (Files.isRegularFile(candidate)) p = candidate;
                }
            }
            if (p != null) return json.readValue(p.toFile(), new TypeReference<Map<String, Object>>() { });
            try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
                if (in == null) throw new IllegalStateException("stubs/server/seed.json not found");
                return json.readValue(in, new TypeReference<Map<String, Object>>() { });
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the seed", e);
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : o == null ? 0 : Long.parseLong(o.toString());
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "true".equals(String.valueOf(o));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    private static List<?> list(Object o) {
        return o instanceof List ? (List<?>) o : Collections.emptyList();
    }

    private static List<Map<String, Object>> maps(Object o) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object x : list(o)) if (x instanceof Map) out.add(cast(x));
        return out;
    }

    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        for (Object x : list(o)) out.add(str(x));
        return out;
    }

    private static List<Map<String, Object>> copyList(List<Map<String, Object>> in) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : in) out.add(new LinkedHashMap<>(m));
        return out;
    }

    private static Map<String, Map<String, Object>> copyMap(Map<String, Map<String, Object>> in) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : in.entrySet()) out.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        return out;
    }
}
