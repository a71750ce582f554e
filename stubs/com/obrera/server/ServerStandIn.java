package com.obrera.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's own server, the API behind com.obrera.library.api.ObreRa, which is not to
 * be had. A small HTTP server on a loopback port, JDK only, serving under "/api" the endpoints the
 * app calls, with replies in the shapes the client reads ("error" above 0 and "errorMessage" for a
 * failure, always HTTP 200, as api.support.Converter and SessionHelper expect).
 * <p>
 * State lives in memory; with a data folder it is also kept there (state.json, user pictures under
 * files/) and read back at the next start. Sessions live in memory only, so a restart ends them and
 * the app signs in again by its stored hash. The session travels in the PHPSESSID cookie; every
 * PHPSESSID value a request carries is tried.
 * <p>
 * What it cannot do stays refused: external sign-in (no token can be checked here), store purchase
 * and licence validation (/v2/payments refuses; the "crypted" reply field would need a private key
 * nobody has). The renderer is not rebuilt: a render task ends at once with a plain placeholder
 * image, and HD renders still need render credits, which only a verified purchase could give.
 * Promo codes, installation codes, products and messages come from state.json's "procodes",
 * "codes", "products" and "messages" (empty by default). For /v2/updates the catalog database is
 * the file named by the system property obrera.catalog, or else built by the sqlite3 tool from the
 * app's assets/database.sql (the assets folder: system property obrera.assets, by default
 * src/main/assets under the working directory), served as files/database.sqlite beside the data
 * files (files/data/...).
 * <p>
 * Sync bodies: {"folders": [...], "projects": [...]}; a folder is {id, title, parent (uid or "0"),
 * type, udate, deleted}, a project {hash, title, folder, data (Base64 of the project's bytes), udate,
 * deleted, shared}; new records carry "tmpId" and come back as {tmpId, id|hash}, updates as
 * {synchronized: 1, id|hash, udate}, deletions as {id|hash, deleted: 1}. GET /sync?date=D gives
 * {date, folders, projects} changed at or after D. A project with "shared": 1 is in the gallery
 * (/v2/feed/projects; its finished snapshots in /v2/feed/ideas), with the catalog's tag ids of its
 * "tags" (set in state.json; ?tag=id keeps the records with that tag); /project/{hash} gives any
 * project.
 * <p>
 * Run: java stubs/com/obrera/server/ServerStandIn.java [port] [data folder]
 * (or over the build's classes: java -cp target/classes com.obrera.server.ServerStandIn ...);
 * the app reaches it through the "api_uri" setting, e.g. http://127.0.0.1:8080/api. In-process:
 * ServerStandIn.start(0, null) on a free port, uri(), stop().
 */
public final class ServerStandIn {

    private static final String COOKIE = "PHPSESSID";
    private static final int PAGE = 20;
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;
    private final Map<String, Object> state;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private File catalog;
    private String catalogScript;

    private ServerStandIn(int port, File folder) throws IOException {
        System.setProperty("java.awt.headless", "true");
        this.folder = folder;
        this.state = load(folder);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "server-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /**
     * Starts on the loopback port (0 for a free one), with state kept in folder when it is given.
     */
    public static ServerStandIn start(int port, File folder) throws IOException {
        final ServerStandIn stand = new ServerStandIn(port, folder);
        stand.server.start();
        return stand;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The API's base address, the value for the app's "api_uri" setting.
     */
    public String uri() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port() + "/api";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        final ServerStandIn stand = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? new File(args[1]) : null);
        System.out.println("Server stand-in: " + stand.uri());
        Runtime.getRuntime().addShutdownHook(new Thread(stand::stop));
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private static final class Request {
        final String method;
        final List<String> path = new ArrayList<>();
        final Map<String, String> query = new LinkedHashMap<>();
        final Headers headers;
        final byte[] body;
        final List<String> setCookies = new ArrayList<>();
        final String base;
        boolean changed;
        private Map<String, Object> json;

        Request(HttpExchange exchange, String path, byte[] body) {
            this.method = exchange.getRequestMethod().toUpperCase(Locale.US);
            for (String part : path.split("/")) {
                if (!part.isEmpty()) this.path.add(part);
            }
            this.query.putAll(parseForm(exchange.getRequestURI().getRawQuery()));
            this.headers = exchange.getRequestHeaders();
            this.body = body;
            final String host = headers.getFirst("Host");
            this.base = "http://" + (host == null ? "127.0.0.1" : host) + "/api";
        }

        String segment(int index) {
            return index < path.size() ? path.get(index) : null;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> json() {
            if (json == null) {
                final String text = new String(body, StandardCharsets.UTF_8).trim();
                final Object parsed = text.isEmpty() ? null : Json.parse(text);
                json = parsed instanceof Map ? (Map<String, Object>) parsed : new LinkedHashMap<>();
            }
            return json;
        }

        String contentType() {
            final String type = headers.getFirst("Content-Type");
            return type == null ? "" : type.toLowerCase(Locale.US);
        }

        List<String> sessionIds() {
            final List<String> ids = new ArrayList<>();
            final List<String> cookies = headers.get("Cookie");
            if (cookies != null) {
                for (String header : cookies) {
                    for (String cookie : header.split(";")) {
                        final String[] pair = cookie.trim().split("=", 2);
                        if (pair.length == 2 && COOKIE.equals(pair[0].trim())) ids.add(pair[1].trim());
                    }
                }
            }
            return ids;
        }
    }

    private static final class Reply {
        final byte[] bytes;
        final String type;
        final int status;

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        static Reply json(Map<String, Object> object) {
            return new Reply(200, "application/json; charset=UTF-8", Json.write(object).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        Request request = null;
        try {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = exchange.getRequestBody().readAllBytes();
            if (!path.equals("/api") && !path.startsWith("/api/")) {
                reply = new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                request = new Request(exchange, path.substring(4), body);
                synchronized (this) {
                    try {
                        reply = route(request);
                    } catch (Failure failure) {
                        reply = Reply.json(error(failure.code, failure.getMessage()));
                    }
                    if (request.changed || !"GET".equals(request.method)) save();
                }
            }
        } catch (Failure failure) {
            reply = Reply.json(error(failure.code, failure.getMessage()));
        } catch (Throwable throwable) {
            reply = Reply.json(error(500, "Server error: " + throwable));
        }
        if (request != null) {
            for (String cookie : request.setCookies) exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.bytes);
        }
    }

    /**
     * A failure answered as {"error": code, "errorMessage": message}.
     */
    private static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static Map<String, Object> error(int code, String message) {
        return object("error", code, "errorMessage", message);
    }

    private Reply route(Request r) throws IOException {
        final String first = r.segment(0) == null ? "" : r.segment(0);
        final String m = r.method;
        switch (first) {
            case "user":
                if ("POST".equals(m)) return Reply.json(r.contentType().startsWith("multipart/") ? userPicture(r) : signUp(r));
                if ("PUT".equals(m)) return Reply.json("forgot".equals(r.json().get("action")) ? remind(r) : signIn(r));
                if ("GET".equals(m)) return Reply.json(r.query.containsKey("hash") ? signInByHash(r) : object("info", userJson(user(r))));
                if ("DELETE".equals(m)) return Reply.json(signOut(r));
                break;
            case "auth":
                throw new Failure(501, "External sign-in cannot be verified here");
            case "account":
                if ("GET".equals(m)) return Reply.json(accountJson(user(r)));
                if ("PUT".equals(m)) return Reply.json(accountSave(r));
                break;
            case "sets":
                return Reply.json(paid(user(r)));
            case "sync":
                if ("GET".equals(m)) return Reply.json(pull(r));
                if ("POST".equals(m)) return Reply.json(push(r));
                break;
            case "textures":
                return Reply.json(textures(r));
            case "favourites":
                return Reply.json(favourites(r));
            case "screens":
                return Reply.json(screens(r));
            case "screenshot":
                return Reply.json(screenshot(r));
            case "renders":
                return Reply.json(render(r));
            case "feedback":
                return Reply.json(record("feedback", new LinkedHashMap<>(parseForm(new String(r.body, StandardCharsets.UTF_8)))));
            case "log":
                return Reply.json(record("log", r.json()));
            case "project":
                return Reply.json(project(r));
            case "files":
                return file(r);
            case "v2":
                return v2(r);
            default:
        }
        throw new Failure(404, "Not found");
    }

    private Reply v2(Request r) throws IOException {
        final String second = r.segment(1) == null ? "" : r.segment(1);
        switch (second) {
            case "id":
                return Reply.json(installation(r));
            case "updates":
                return Reply.json(updates(r));
            case "products":
                return Reply.json(object("products", list("products")));
            case "messages":
                final List<Object> items = new ArrayList<>();
                for (Map<String, Object> message : maps("messages")) {
                    final Object application = message.get("application");
                    if (application == null || application.equals(r.query.get("application"))) items.add(message);
                }
                return Reply.json(object("items", items));
            case "procodes":
                return Reply.json(promoCode(r));
            case "payments":
                final Map<String, Object> attempt = new LinkedHashMap<>(r.json());
                attempt.put("date", now());
                attempt.put("result", "refused");
                list("payments").add(attempt);
                throw new Failure(1, "Purchase cannot be verified");
            case "feed":
                return Reply.json(feed(r));
            default:
        }
        throw new Failure(404, "Not found");
    }

    // ---------------------------------------------------------------------------------------------
    // Users and sessions

    private Map<String, Object> user(Request r) {
        for (String id : r.sessionIds()) {
            final String uid = sessions.get(id);
            final Map<String, Object> user = uid == null ? null : find("users", "uid", uid);
            if (user != null) return user;
        }
        throw new Failure(403, "Forbidden");
    }

    private Map<String, Object> userJson(Map<String, Object> user) {
        final Object picture = user.get("picture");
        return object("uid", user.get("uid"), "name", user.get("name"), "email", user.get("email"),
                "hash", user.get("hash"),
                "picture", picture == null ? null : object(
                        "128", "files/u/" + user.get("uid") + "/" + picture + "_128.jpg",
                        "256", "files/u/" + user.get("uid") + "/" + picture + "_256.jpg"));
    }

    private Map<String, Object> accountJson(Map<String, Object> user) {
        final Map<String, Object> json = userJson(user);
        json.remove("hash");
        json.put("about", user.get("about"));
        json.put("location", user.get("location"));
        return json;
    }

    private Map<String, Object> startSession(Request r, Map<String, Object> user) {
        for (String id : r.sessionIds()) sessions.remove(id);
        final String id = token(16);
        sessions.put(id, (String) user.get("uid"));
        r.setCookies.add(COOKIE + "=" + id + "; Path=/");
        return userJson(user);
    }

    private Map<String, Object> signUp(Request r) {
        final Map<String, Object> in = r.json();
        final String email = string(in, "email").trim();
        final String pass = string(in, "pass");
        if (!EMAIL.matcher(email).matches()) throw new Failure(1, "Invalid email address");
        if (pass.isEmpty()) throw new Failure(1, "Password is missing");
        if (findUserByEmail(email) != null) throw new Failure(1, "Already exist");
        final Map<String, Object> user = object("uid", String.valueOf(next()), "email", email,
                "name", email.substring(0, email.indexOf('@')), "hash", token(16), "about", "", "location", "",
                "picture", null, "accessDays", 0, "accessFrom", 0, "renders", 0, "freeItems", new ArrayList<>(),
                "textures", new ArrayList<>(), "favourites", new ArrayList<>(), "from", in.get("from"), "cdate", now());
        setPassword(user, pass);
        list("users").add(user);
        return startSession(r, user);
    }

    private Map<String, Object> signIn(Request r) {
        final Map<String, Object> in = r.json();
        final Map<String, Object> user = findUserByEmail(string(in, "email").trim());
        if (user == null || !passwordMatches(user, string(in, "pass"))) throw new Failure(403, "Forbidden");
        return startSession(r, user);
    }

    private Map<String, Object> signInByHash(Request r) {
        final String hash = r.query.get("hash");
        final Map<String, Object> user = hash == null || hash.isEmpty() ? null : find("users", "hash", hash);
        // not 403: the app signs in by hash while resetting a refused session
        if (user == null) throw new Failure(404, "Not found");
        return startSession(r, user);
    }

    private Map<String, Object> signOut(Request r) {
        for (String id : r.sessionIds()) sessions.remove(id);
        r.setCookies.add(COOKIE + "=deleted; Path=/; Max-Age=0");
        return object();
    }

    private Map<String, Object> remind(Request r) {
        final String email = string(r.json(), "email").trim();
        if (findUserByEmail(email) == null) throw new Failure(404, "Not found");
        // no mail goes out from here; the request is kept as a mail service would get it
        list("reminders").add(object("email", email, "date", now()));
        return object();
    }

    private Map<String, Object> accountSave(Request r) {
        final Map<String, Object> user = user(r);
        final Map<String, Object> in = r.json();
        if (in.containsKey("passnew")) {
            if (!passwordMatches(user, string(in, "passold"))) throw new Failure(1, "Your current password is missing or incorrect");
            if (string(in, "passnew").isEmpty()) throw new Failure(1, "Password is missing");
        }
        if (in.containsKey("email")) {
            final String email = string(in, "email").trim();
            if (!EMAIL.matcher(email).matches()) throw new Failure(1, "Invalid email address");
            final Map<String, Object> other = findUserByEmail(email);
            if (other != null && other != user) throw new Failure(1, "Already exist");
            user.put("email", email);
        }
        if (in.containsKey("passnew")) setPassword(user, string(in, "passnew"));
        for (String key : new String[]{"name", "about", "location"}) {
            if (in.get(key) != null) user.put(key, String.valueOf(in.get(key)));
        }
        return accountJson(user);
    }

    private Map<String, Object> userPicture(Request r) throws IOException {
        final Map<String, Object> user = user(r);
        final Map<String, byte[]> parts = parseMultipart(r);
        final byte[] hash = parts.get("hash");
        if (hash == null || !new String(hash, StandardCharsets.UTF_8).trim().equals(user.get("hash"))) {
            throw new Failure(1, "Invalid hash");
        }
        final byte[] image = parts.get("userpic");
        if (image == null || ImageIO.read(new ByteArrayInputStream(image)) == null) throw new Failure(1, "Invalid image");
        final String name = token(8);
        final String key = user.get("uid") + "/" + name;
        pictures.put(key, image);
        if (folder != null) {
            final File file = new File(folder, "files/u/" + key + ".jpg");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), image);
        }
        user.put("picture", name);
        return userJson(user);
    }

    private Map<String, Object> paid(Map<String, Object> user) {
        return object("accessDays", accessDays(user), "m", object("r", number(user, "renders")),
                "freeItems", user.get("freeItems"));
    }

    private long accessDays(Map<String, Object> user) {
        final long days = number(user, "accessDays");
        if (days > 720) return days;
        return Math.max(0, days - (System.currentTimeMillis() - number(user, "accessFrom")) / DAY);
    }

    private Map<String, Object> promoCode(Request r) {
        final Map<String, Object> user = user(r);
        final Map<String, Object> code = find("procodes", "code", string(r.json(), "code").trim());
        if (code == null) throw new Failure(1, "Invalid code");
        if (code.get("used") != null) throw new Failure(1, "Already used");
        code.put("used", user.get("uid"));
        user.put("accessDays", accessDays(user) + number(code, "days"));
        user.put("accessFrom", System.currentTimeMillis());
        return paid(user);
    }

    private Map<String, Object> findUserByEmail(String email) {
        for (Map<String, Object> user : maps("users")) {
            if (email.equalsIgnoreCase((String) user.get("email"))) return user;
        }
        return null;
    }

    private void setPassword(Map<String, Object> user, String pass) {
        final String salt = token(8);
        user.put("salt", salt);
        user.put("pass", digest("SHA-256", (salt + pass).getBytes(StandardCharsets.UTF_8)));
    }

    private boolean passwordMatches(Map<String, Object> user, String pass) {
        return pass != null && digest("SHA-256", (user.get("salt") + pass).getBytes(StandardCharsets.UTF_8)).equals(user.get("pass"));
    }

    // ---------------------------------------------------------------------------------------------
    // Folders and projects (/sync)

    private Map<String, Object> pull(Request r) {
        final Map<String, Object> user = user(r);
        final String date = r.query.getOrDefault("date", "");
        final String now = now();
        final List<Object> folders = new ArrayList<>();
        for (Map<String, Object> folder : owned("folders", user)) {
            if (changedSince(folder, date)) folders.add(folderJson(folder));
        }
        final List<Object> projects = new ArrayList<>();
        for (Map<String, Object> project : owned("projects", user)) {
            if (changedSince(project, date)) projects.add(projectJson(project, true));
        }
        return object("date", now, "folders", folders, "projects", projects);
    }

    private static boolean changedSince(Map<String, Object> record, String date) {
        if (date.isEmpty()) return number(record, "deleted") == 0;
        return ((String) record.get("udate")).compareTo(date) >= 0;
    }

    private Map<String, Object> push(Request r) {
        final Map<String, Object> user = user(r);
        final String now = now();
        final Map<String, Object> reply = object("date", now);
        final List<Object> folders = new ArrayList<>();
        for (Object item : listOf(r.json().get("folders"))) {
            final Map<String, Object> out = apply(user, "folders", "id", asMap(item), now);
            if (out != null) folders.add(out);
        }
        final List<Object> projects = new ArrayList<>();
        for (Object item : listOf(r.json().get("projects"))) {
            final Map<String, Object> out = apply(user, "projects", "hash", asMap(item), now);
            if (out != null) projects.add(out);
        }
        reply.put("folders", folders);
        reply.put("projects", projects);
        return reply;
    }

    /**
     * Stores one sent folder or project and gives the reply item ManagerHelper.saveByUid reads.
     */
    private Map<String, Object> apply(Map<String, Object> user, String table, String uidField, Map<String, Object> in, String now) {
        final String uid = in.get(uidField) == null ? null : String.valueOf(in.get(uidField));
        Map<String, Object> record = uid == null ? null : find(table, uidField, uid);
        if (record != null && !user.get("uid").equals(record.get("user"))) return null;
        if (number(in, "deleted") == 1) {
            if (uid == null) return null;
            if (record != null) {
                record.put("deleted", 1);
                touch(record, now);
            }
            return object(uidField, uid, "deleted", 1);
        }
        if (record == null) {
            record = object(uidField, uid != null ? uid : "folders".equals(table) ? String.valueOf(next()) : token(16),
                    "user", user.get("uid"), "number", next(), "cdate", now, "views", 0);
            list(table).add(record);
        }
        record.put("deleted", 0);
        touch(record, now);
        record.put("title", in.get("title") == null ? "" : String.valueOf(in.get("title")));
        if ("folders".equals(table)) {
            record.put("parent", ownedFolder(user, in.get("parent")));
            record.put("type", number(in, "type"));
        } else {
            record.put("folder", ownedFolder(user, in.get("folder")));
            if (in.get("data") != null) record.put("data", String.valueOf(in.get("data")));
            if (in.containsKey("shared")) record.put("shared", number(in, "shared"));
        }
        if (uid == null && in.containsKey("tmpId")) {
            return object("tmpId", in.get("tmpId"), uidField, record.get(uidField), "udate", record.get("udate"));
        }
        return object("synchronized", 1, uidField, record.get(uidField), "udate", record.get("udate"));
    }

    private String ownedFolder(Map<String, Object> user, Object uid) {
        final Map<String, Object> folder = uid == null ? null : find("folders", "id", String.valueOf(uid));
        return folder != null && user.get("uid").equals(folder.get("user")) ? (String) folder.get("id") : "0";
    }

    private static Map<String, Object> folderJson(Map<String, Object> folder) {
        return object("id", folder.get("id"), "title", folder.get("title"), "parent", folder.get("parent"),
                "type", folder.get("type"), "udate", folder.get("udate"), "deleted", folder.get("deleted"));
    }

    private static Map<String, Object> projectJson(Map<String, Object> project, boolean data) {
        final Map<String, Object> json = object("hash", project.get("hash"), "title", project.get("title"),
                "folder", project.get("folder"), "cdate", project.get("cdate"), "udate", project.get("udate"),
                "deleted", project.get("deleted"), "shared", number(project, "shared"));
        if (data) json.put("data", project.get("data"));
        return json;
    }

    private Map<String, Object> project(Request r) {
        final Map<String, Object> project = find("projects", "hash", r.segment(1));
        if (project == null || number(project, "deleted") == 1) throw new Failure(404, "Not found");
        project.put("views", number(project, "views") + 1);
        r.changed = true;
        return projectJson(project, true);
    }

    // ---------------------------------------------------------------------------------------------
    // Snapshots and renders

    private Map<String, Object> snapshotJson(Map<String, Object> snapshot) {
        return object("id", snapshot.get("id"), "task", snapshot.get("task"), "folder", snapshot.get("folder"),
                "number", snapshot.get("number"), "width", snapshot.get("width"), "draft", snapshot.get("draft"),
                "status", snapshot.get("status"), "hash", snapshot.get("hash"), "cdate", snapshot.get("cdate"),
                "udate", snapshot.get("udate"), "deleted", snapshot.get("deleted"));
    }

    private Map<String, Object> screens(Request r) {
        final Map<String, Object> user = user(r);
        if ("DELETE".equals(r.method)) {
            final Map<String, Object> snapshot = ownedSnapshot(user, r.query.get("id"));
            snapshot.put("deleted", 1);
            touch(snapshot, now());
            return object();
        }
        if (!user.get("uid").equals(r.segment(1))) throw new Failure(403, "Forbidden");
        final List<Object> items = new ArrayList<>();
        if (r.query.containsKey("deleted")) {
            for (Map<String, Object> snapshot : owned("snapshots", user)) {
                if (number(snapshot, "deleted") == 1) items.add(snapshot.get("id"));
            }
            return object("items", items);
        }
        final List<Map<String, Object>> live = new ArrayList<>();
        for (Map<String, Object> snapshot : owned("snapshots", user)) {
            if (number(snapshot, "deleted") == 0) live.add(snapshot);
        }
        if (r.query.containsKey("ids")) {
            final List<String> ids = List.of(r.query.get("ids").split(","));
            for (Map<String, Object> snapshot : live) {
                if (ids.contains(snapshot.get("id"))) items.add(snapshotJson(snapshot));
            }
            return object("items", items);
        }
        final int page = Math.max(1, (int) parseLong(r.query.get("page"), 1));
        for (int i = (page - 1) * PAGE; i < Math.min(live.size(), page * PAGE); i++) {
            items.add(snapshotJson(live.get(i)));
        }
        return object("items", items, "page", page, "pages", (live.size() + PAGE - 1) / PAGE);
    }

    private Map<String, Object> ownedSnapshot(Map<String, Object> user, String id) {
        final Map<String, Object> snapshot = id == null ? null : find("snapshots", "id", id);
        if (snapshot == null || !user.get("uid").equals(snapshot.get("user")) || number(snapshot, "deleted") == 1) {
            throw new Failure(404, "Not found");
        }
        return snapshot;
    }

    private Map<String, Object> screenshot(Request r) {
        final Map<String, Object> user = user(r);
        final Map<String, Object> in = r.json();
        if ("PUT".equals(r.method)) {
            final Map<String, Object> snapshot = ownedSnapshot(user, r.segment(1));
            snapshot.put("folder", ownedFolder(user, in.get("folder")));
            touch(snapshot, now());
            return snapshotJson(snapshot);
        }
        if (!"POST".equals(r.method)) throw new Failure(404, "Not found");
        final Map<String, Object> project = find("projects", "hash", r.segment(1));
        if (project == null || !user.get("uid").equals(project.get("user")) || number(project, "deleted") == 1) {
            throw new Failure(404, "Not found");
        }
        long count = 0;
        for (Map<String, Object> snapshot : maps("snapshots")) {
            if (project.get("hash").equals(snapshot.get("hash"))) count++;
        }
        final String now = now();
        final Object draft = in.get("draft");
        final Map<String, Object> snapshot = object("id", String.valueOf(next()), "user", user.get("uid"),
                "task", next(), "folder", ownedFolder(user, in.get("folder")), "number", count + 1,
                "width", number(in, "width"), "draft", Boolean.TRUE.equals(draft) || number(in, "draft") == 1 ? 1 : 0,
                "status", 2, "hash", project.get("hash"), "cdate", now, "udate", now, "deleted", 0, "request", in);
        list("snapshots").add(snapshot);
        return snapshotJson(snapshot);
    }

    /**
     * The renderer is not rebuilt: the task ends at once, its image being the plain placeholder.
     * HD renders (not drafts) use up one of the user's render credits.
     */
    private Map<String, Object> render(Request r) {
        final Map<String, Object> user = user(r);
        Map<String, Object> snapshot = null;
        for (Map<String, Object> candidate : owned("snapshots", user)) {
            if (String.valueOf(candidate.get("task")).equals(r.query.get("task")) && number(candidate, "deleted") == 0) snapshot = candidate;
        }
        if (snapshot == null) throw new Failure(404, "Not found");
        if (number(snapshot, "status") != 4) {
            if (number(snapshot, "draft") == 0) {
                if (number(user, "renders") <= 0) throw new Failure(1, "No renders left");
                user.put("renders", number(user, "renders") - 1);
            }
            snapshot.put("mode", parseLong(r.query.get("mode"), 0));
            snapshot.put("status", 4);
            touch(snapshot, now());
        }
        return object("task", snapshot.get("task"), "status", snapshot.get("status"), "snapshot", snapshotJson(snapshot));
    }

    // ---------------------------------------------------------------------------------------------
    // Textures, favourites, feedback, log

    private Map<String, Object> textures(Request r) {
        final Map<String, Object> user = user(r);
        final List<Object> items = listOf(user.get("textures"));
        if ("POST".equals(r.method)) {
            final Map<String, Object> in = r.json();
            if (!(in.get("url") instanceof String) || !(in.get("color") instanceof String)) {
                throw new Failure(1, "Texture needs url and color");
            }
            items.add(object("url", in.get("url"), "color", in.get("color")));
        }
        return object("items", items);
    }

    private Map<String, Object> favourites(Request r) {
        final Map<String, Object> user = user(r);
        final List<Object> items = listOf(user.get("favourites"));
        final String cid;
        final String path;
        if ("POST".equals(r.method)) {
            cid = r.json().get("cid") == null ? null : String.valueOf(r.json().get("cid"));
            path = r.json().get("path") == null ? "" : String.valueOf(r.json().get("path"));
        } else {
            cid = r.query.get("cid");
            path = r.query.getOrDefault("path", "");
        }
        if (!"GET".equals(r.method)) {
            if (cid == null || cid.isEmpty()) throw new Failure(1, "No cid");
            items.removeIf(item -> cid.equals(asMap(item).get("cid")) && path.equals(asMap(item).get("path")));
            if ("POST".equals(r.method)) items.add(object("cid", cid, "path", path, "date", now()));
        }
        final List<Object> result = new ArrayList<>();
        for (Object item : items) {
            if (path.equals(asMap(item).get("path"))) result.add(item);
        }
        return object("items", result);
    }

    private Map<String, Object> record(String table, Map<String, Object> in) {
        final Map<String, Object> record = new LinkedHashMap<>(in);
        record.put("id", next());
        record.put("date", now());
        list(table).add(record);
        return object("id", record.get("id"));
    }

    // ---------------------------------------------------------------------------------------------
    // Installations (/v2/id)

    private Map<String, Object> installation(Request r) {
        switch (r.method) {
            case "PUT":
                if (r.query.containsKey("hash")) {
                    final Map<String, Object> found = installationBy("installation_hash", r.query.get("hash"));
                    asMap(found.get("data")).putAll(r.json());
                    return object();
                }
                final Map<String, Object> in = r.json();
                for (Map<String, Object> existing : maps("installations")) {
                    if (in.get("id") != null && in.get("id").equals(existing.get("id")) && equal(in.get("application"), existing.get("application"))) {
                        existing.put("application_version", in.get("application_version"));
                        return object("installation_hash", existing.get("installation_hash"), "installation_id", existing.get("installation_id"));
                    }
                }
                final Map<String, Object> created = new LinkedHashMap<>(in);
                created.put("installation_hash", token(16));
                created.put("installation_id", code());
                created.put("unlocks", 0);
                created.put("data", new LinkedHashMap<>());
                created.put("cdate", now());
                list("installations").add(created);
                return object("installation_hash", created.get("installation_hash"), "installation_id", created.get("installation_id"));
            case "GET":
                return object("unlocks", number(installationBy("installation_id", r.query.get("id")), "unlocks"));
            case "POST":
                final Map<String, Object> target = installationBy("installation_hash", r.query.get("id"));
                final Map<String, Object> code = find("codes", "code", string(r.json(), "code").trim());
                if (code == null) throw new Failure(2, "Bad code");
                if (code.get("used") != null) throw new Failure(3, "Already used");
                code.put("used", target.get("installation_hash"));
                target.put("unlocks", number(target, "unlocks") + Math.max(1, number(code, "unlocks")));
                return object("unlocks", target.get("unlocks"));
            case "DELETE":
                return deletePrivateData(r.json());
            default:
        }
        throw new Failure(404, "Not found");
    }

    private Map<String, Object> installationBy(String field, String value) {
        final Map<String, Object> found = value == null ? null : find("installations", field, value);
        if (found == null) throw new Failure(404, "Not found");
        return found;
    }

    private Map<String, Object> deletePrivateData(Map<String, Object> in) {
        boolean deleted = false;
        if (in.get("user_id") != null) {
            final Map<String, Object> user = find("users", "uid", String.valueOf(in.get("user_id")));
            if (user == null || !passwordMatches(user, in.get("user_password") == null ? null : String.valueOf(in.get("user_password")))) {
                throw new Failure(1, "Your current password is missing or incorrect");
            }
            final Object uid = user.get("uid");
            for (String table : new String[]{"folders", "projects", "snapshots"}) {
                maps(table).removeIf(record -> uid.equals(record.get("user")));
            }
            sessions.values().removeIf(uid::equals);
            pictures.keySet().removeIf(key -> key.startsWith(uid + "/"));
            if (folder != null) {
                final File[] files = new File(folder, "files/u/" + uid).listFiles();
                for (File file : files == null ? new File[0] : files) file.delete();
                new File(folder, "files/u/" + uid).delete();
            }
            list("users").remove(user);
            deleted = true;
        }
        final Object hash = in.get("installation_hash");
        if (hash != null) deleted |= maps("installations").removeIf(item -> hash.equals(item.get("installation_hash")));
        if (!deleted) throw new Failure(404, "Not found");
        return object();
    }

    // ---------------------------------------------------------------------------------------------
    // Catalog data (/v2/updates)

    private static File assets() {
        return new File(System.getProperty("obrera.assets", "src/main/assets"));
    }

    /**
     * The catalog database: the file named by the system property obrera.catalog, or the one the
     * sqlite3 tool builds from the app's assets/database.sql, as the app builds its own; null when
     * there is neither.
     */
    private File catalogFile() throws IOException {
        final String property = System.getProperty("obrera.catalog");
        if (property != null) return new File(property);
        final File script = new File(assets(), "database.sql");
        if (!script.isFile()) return null;
        final String scriptHash = digest("MD5", Files.readAllBytes(script.toPath()));
        if (catalog != null && catalog.isFile() && scriptHash.equals(catalogScript)) return catalog;
        final File target = folder != null ? new File(folder, "database.sqlite") : File.createTempFile("catalog", ".sqlite");
        if (folder == null) target.deleteOnExit();
        Files.deleteIfExists(target.toPath());
        try {
            final Process process = new ProcessBuilder("sqlite3", target.getPath())
                    .redirectInput(script).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroy();
                return null;
            }
        } catch (IOException | InterruptedException e) {
            return null;
        }
        catalog = target;
        catalogScript = scriptHash;
        return catalog;
    }

    /**
     * The catalog database's version: SQLite's user_version, read from the file's header.
     */
    private static String catalogVersion(File file) throws IOException {
        try (RandomAccessFile data = new RandomAccessFile(file, "r")) {
            data.seek(60);
            return String.valueOf(data.readInt());
        }
    }

    /**
     * Download addresses: database.sqlite and the data files (data/...) under one root.
     */
    private Map<String, Object> updates(Request r) throws IOException {
        final File file = catalogFile();
        if (file == null || !file.isFile()) throw new Failure(404, "No data");
        return object("items", object("version", catalogVersion(file),
                "hash", digest("MD5", Files.readAllBytes(file.toPath())),
                "uris", List.of(r.base + "/files")));
    }

    // ---------------------------------------------------------------------------------------------
    // Gallery (/v2/feed)

    private Map<String, Object> feed(Request r) {
        final String type = r.segment(2) == null ? "projects" : r.segment(2);
        final List<Map<String, Object>> records = new ArrayList<>();
        for (Map<String, Object> project : maps("projects")) {
            if (number(project, "shared") != 1 || number(project, "deleted") == 1) continue;
            if ("projects".equals(type)) {
                records.add(galleryRecord(r, type, project, null));
            } else if ("ideas".equals(type)) {
                for (Map<String, Object> snapshot : maps("snapshots")) {
                    if (project.get("hash").equals(snapshot.get("hash")) && number(snapshot, "status") == 4 && number(snapshot, "deleted") == 0) {
                        records.add(galleryRecord(r, type, project, snapshot));
                    }
                }
            }
        }
        final String url = r.query.get("url");
        final List<Object> items = new ArrayList<>();
        if (url != null) {
            for (Map<String, Object> record : records) {
                if (url.equals(record.get("uri")) || url.equals(record.get("id"))) items.add(withoutDate(record));
            }
            return object("items", items);
        }
        final String tag = r.query.get("tag");
        if (tag != null) records.removeIf(record -> listOf(record.get("tags")).stream().noneMatch(t -> tag.equals(String.valueOf(t))));
        final String sort = r.query.getOrDefault("sort", "");
        final Comparator<Map<String, Object>> newest = Comparator.comparing(record -> (String) record.get("date"));
        records.sort(("popular".equals(sort) || "views".equals(sort)
                ? Comparator.<Map<String, Object>>comparingLong(record -> number(record, "totalViews")).thenComparing(newest)
                : newest).reversed());
        int start = 0;
        final String last = r.query.get("last");
        for (int i = 0; last != null && i < records.size(); i++) {
            if (last.equals(records.get(i).get("id"))) start = i + 1;
        }
        for (int i = start; i < Math.min(records.size(), start + PAGE); i++) {
            items.add(withoutDate(records.get(i)));
        }
        return object("items", items, "last", items.isEmpty() ? null : asMap(items.get(items.size() - 1)).get("id"));
    }

    private static Map<String, Object> withoutDate(Map<String, Object> record) {
        final Map<String, Object> copy = new LinkedHashMap<>(record);
        copy.remove("date");
        return copy;
    }

    private Map<String, Object> galleryRecord(Request r, String type, Map<String, Object> project, Map<String, Object> snapshot) {
        final String hash = (String) project.get("hash");
        final String id = snapshot == null ? String.valueOf(project.get("number")) : (String) snapshot.get("id");
        long likes = 0;
        for (Map<String, Object> user : maps("users")) {
            for (Object favourite : listOf(user.get("favourites"))) {
                if (hash.equals(asMap(favourite).get("cid")) || id.equals(asMap(favourite).get("cid"))) likes++;
            }
        }
        final String image = snapshot == null
                ? r.base + "/files/g/" + hash
                : r.base + "/files/s/" + hash.substring(0, 5) + "/" + hash.substring(5, 10) + "/" + hash + "_" + snapshot.get("number");
        return object("type", type, "id", id, "hash", hash, "uri", id + "-" + slug((String) project.get("title")),
                "imageUri", image, "title", project.get("title"), "totalViews", number(project, "views"),
                "totalLikes", likes, "totalComments", 0, "tags", listOf(project.get("tags")),
                "imageSizes", snapshot == null ? List.of(200, 400, 900) : List.of(300, 900),
                "date", snapshot == null ? project.get("udate") : snapshot.get("udate"));
    }

    private static String slug(String title) {
        final String slug = (title == null ? "" : title).toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return slug.isEmpty() ? "project" : slug;
    }

    // ---------------------------------------------------------------------------------------------
    // Files: user pictures, snapshot and project images, catalog data

    private Reply file(Request r) throws IOException {
        final String kind = r.segment(1) == null ? "" : r.segment(1);
        final String name = r.path.get(r.path.size() - 1);
        switch (kind) {
            case "u": {
                // files/u/<uid>/<name>_<size>.jpg
                final String[] parts = name.replaceAll("\\.jpg$", "").split("_");
                final byte[] image = picture(r.segment(2) + "/" + parts[0]);
                if (image == null || r.path.size() != 4) break;
                final int size = parts.length > 1 ? (int) parseLong(parts[1], 0) : 0;
                return new Reply(200, "image/jpeg", size > 0 ? scaled(image, size) : image);
            }
            case "s": {
                // files/s/<a>/<b>/<hash>_<number>[_<width>].jpg
                final String[] parts = name.replaceAll("\\.jpg$", "").split("_");
                for (Map<String, Object> snapshot : maps("snapshots")) {
                    if (parts.length >= 2 && parts[0].equals(snapshot.get("hash")) && parts[1].equals(String.valueOf(snapshot.get("number")))
                            && number(snapshot, "deleted") == 0) {
                        final int width = parts.length > 2 ? (int) parseLong(parts[2], 900) : (int) Math.max(number(snapshot, "width"), 900);
                        return new Reply(200, "image/jpeg", placeholder(parts[0] + "_" + parts[1], width, width * 3 / 4, number(snapshot, "status") == 4));
                    }
                }
                break;
            }
            case "g": {
                // files/g/<hash>.<width>.jpg
                final String[] parts = name.split("\\.");
                final Map<String, Object> project = find("projects", "hash", parts[0]);
                if (project == null || number(project, "deleted") == 1) break;
                final int width = parts.length > 2 ? (int) parseLong(parts[1], 200) : 200;
                return new Reply(200, "image/jpeg", placeholder(parts[0], width, width * 3 / 4, true));
            }
            case "database.sqlite": {
                final File catalog = r.path.size() == 2 ? catalogFile() : null;
                if (catalog == null || !catalog.isFile()) break;
                return new Reply(200, "application/octet-stream", Files.readAllBytes(catalog.toPath()));
            }
            case "data": {
                // files/data/<path>: the data files the catalog lists, from the app's assets
                final File root = new File(assets(), "data");
                final File file = new File(root, String.join("/", r.path.subList(2, r.path.size())));
                if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) break;
                return new Reply(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            }
            default:
        }
        return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private byte[] picture(String key) throws IOException {
        byte[] image = pictures.get(key);
        if (image == null && folder != null && !key.contains("..")) {
            final File file = new File(folder, "files/u/" + key + ".jpg");
            if (file.isFile()) pictures.put(key, image = Files.readAllBytes(file.toPath()));
        }
        return image;
    }

    private static byte[] scaled(byte[] image, int size) throws IOException {
        final BufferedImage source = ImageIO.read(new ByteArrayInputStream(image));
        if (source == null) return image;
        final BufferedImage target = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = target.createGraphics();
        graphics.drawImage(source, 0, 0, size, size, null);
        graphics.dispose();
        return jpeg(target);
    }

    /**
     * A plain image in a colour taken from the key; unfinished renders are grey.
     */
    private static byte[] placeholder(String key, int width, int height, boolean finished) throws IOException {
        width = Math.max(16, Math.min(width, 2048));
        height = Math.max(12, Math.min(height, 1536));
        final byte[] digest = digestBytes("MD5", key.getBytes(StandardCharsets.UTF_8));
        final Color color = finished ? new Color(digest[0] & 0xff, digest[1] & 0xff, digest[2] & 0xff) : Color.LIGHT_GRAY;
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        return jpeg(image);
    }

    private static byte[] jpeg(BufferedImage image) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // State

    @SuppressWarnings("unchecked")
    private static Map<String, Object> load(File folder) throws IOException {
        if (folder != null) {
            final File file = new File(folder, "state.json");
            if (file.isFile()) return (Map<String, Object>) Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return object("next", 1);
    }

    private void save() throws IOException {
        if (folder == null) return;
        folder.mkdirs();
        final File temp = new File(folder, "state.json.tmp");
        Files.write(temp.toPath(), Json.write(state).getBytes(StandardCharsets.UTF_8));
        Files.move(temp.toPath(), new File(folder, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private long next() {
        // ids start at 1: 0 is the app's id of the anonymous user
        final long next = Math.max(1, number(state, "next"));
        state.put("next", next + 1);
        return next;
    }

    @SuppressWarnings("unchecked")
    private List<Object> list(String table) {
        return (List<Object>) state.computeIfAbsent(table, key -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> maps(String table) {
        return (List<Map<String, Object>>) (List<?>) list(table);
    }

    private Map<String, Object> find(String table, String field, String value) {
        for (Map<String, Object> record : maps(table)) {
            if (value != null && value.equals(String.valueOf(record.get(field)))) return record;
        }
        return null;
    }

    private List<Map<String, Object>> owned(String table, Map<String, Object> user) {
        final List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> record : maps(table)) {
            if (user.get("uid").equals(record.get("user"))) result.add(record);
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Small helpers

    private static Map<String, Object> object(Object... pairs) {
        final Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        if (!(value instanceof Map)) throw new Failure(1, "Invalid data");
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> listOf(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    private static String string(Map<String, Object> map, String key) {
        return map.get(key) == null ? "" : String.valueOf(map.get(key));
    }

    private static long number(Map<String, Object> map, String key) {
        final Object value = map.get(key);
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        return value == null ? 0 : parseLong(String.valueOf(value), 0);
    }

    private static long parseLong(String value, long fallback) {
        try {
            return value == null ? fallback : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Marks a record changed. Dates have whole seconds, and the app takes an unchanged date for an
     * unchanged record, so a record changed twice within a second gets the second after.
     */
    private static void touch(Map<String, Object> record, String now) {
        final Object previous = record.get("udate");
        if (previous instanceof String && ((String) previous).compareTo(now) >= 0) {
            try {
                final SimpleDateFormat format = dateFormat();
                record.put("udate", format.format(new Date(format.parse((String) previous).getTime() + 1000)));
                return;
            } catch (java.text.ParseException e) {
                // a date of another form is replaced
            }
        }
        record.put("udate", now);
    }

    private static SimpleDateFormat dateFormat() {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String now() {
        return dateFormat().format(new Date());
    }

    private String token(int bytes) {
        final byte[] value = new byte[bytes];
        random.nextBytes(value);
        return hex(value);
    }

    private String code() {
        final String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        final StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) code.append(letters.charAt(random.nextInt(letters.length())));
        return code.toString();
    }

    private static String digest(String algorithm, byte[] data) {
        return hex(digestBytes(algorithm, data));
    }

    private static byte[] digestBytes(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        final StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }

    private static Map<String, String> parseForm(String raw) {
        final Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            final int equals = pair.indexOf('=');
            final String key = equals < 0 ? pair : pair.substring(0, equals);
            final String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    /**
     * The parts of a multipart/form-data body by name.
     */
    private static Map<String, byte[]> parseMultipart(Request r) {
        final Map<String, byte[]> parts = new HashMap<>();
        final String type = r.headers.getFirst("Content-Type");
        final int at = type.indexOf("boundary=");
        if (at < 0) return parts;
        final byte[] delimiter = ("--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        final byte[] body = r.body;
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            final int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) break;
            final String partHeaders = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            final int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) break;
            final int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            final java.util.regex.Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(partHeaders);
            if (name.find()) {
                final byte[] content = new byte[end - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                parts.put(name.group(1), content);
            }
            position = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /**
     * A small JSON reader and writer: objects are LinkedHashMaps, arrays ArrayLists, numbers Long
     * or Double.
     */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            final Json json = new Json(text);
            final Object value = json.value();
            json.space();
            if (json.at != text.length()) throw new Failure(1, "Invalid JSON");
            return value;
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        private char peek() {
            space();
            if (at >= text.length()) throw new Failure(1, "Invalid JSON");
            return text.charAt(at);
        }

        private void expect(char c) {
            if (peek() != c) throw new Failure(1, "Invalid JSON");
            at++;
        }

        private Object value() {
            final char c = peek();
            if (c == '{') {
                at++;
                final Map<String, Object> map = new LinkedHashMap<>();
                if (peek() == '}') {
                    at++;
                    return map;
                }
                while (true) {
                    final String key = string();
                    expect(':');
                    map.put(key, value());
                    if (peek() == ',') {
                        at++;
                    } else {
                        expect('}');
                        return map;
                    }
                }
            }
            if (c == '[') {
                at++;
                final List<Object> list = new ArrayList<>();
                if (peek() == ']') {
                    at++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    if (peek() == ',') {
                        at++;
                    } else {
                        expect(']');
                        return list;
                    }
                }
            }
            if (c == '"') return string();
            if (text.startsWith("true", at)) {
                at += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", at)) {
                at += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", at)) {
                at += 4;
                return null;
            }
            final int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            final String number = text.substring(start, at);
            try {
                return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
            } catch (NumberFormatException e) {
                throw new Failure(1, "Invalid JSON");
            }
        }

        private String string() {
            expect('"');
            final StringBuilder out = new StringBuilder();
            while (at < text.length()) {
                final char c = text.charAt(at++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                final char e = text.charAt(at++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                        break;
                    default: out.append(e);
                }
            }
            throw new Failure(1, "Invalid JSON");
        }

        static String write(Object value) {
            final StringBuilder out = new StringBuilder();
            write(out, value);
            return out.toString();
        }

        private static void write(StringBuilder out, Object value) {
            if (value == null) {
                out.append("null");
            } else if (value instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator(); it.hasNext(); ) {
                    final Map.Entry<?, ?> entry = it.next();
                    if (!first) out.append(',');
                    first = false;
                    writeString(out, String.valueOf(entry.getKey()));
                    out.append(':');
                    write(out, entry.getValue());
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                boolean first = true;
                for (Object item : (List<?>) value) {
                    if (!first) out.append(',');
                    first = false;
                    write(out, item);
                }
                out.append(']');
            } else if (value instanceof Number || value instanceof Boolean) {
                out.append(value);
            } else {
                writeString(out, String.valueOf(value));
            }
        }

        private static void writeString(StringBuilder out, String value) {
            out.append('"');
            for (int i = 0; i < value.length(); i++) {
                final char c = value.charAt(i);
                switch (c) {
                    case '"': out.append("\\\""); break;
                    case '\\': out.append("\\\\"); break;
                    case '\n': out.append("\\n"); break;
                    case '\r': out.append("\\r"); break;
                    case '\t': out.append("\\t"); break;
                    default:
                        if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                        else out.append(c);
                }
            }
            out.append('"');
        }
    }
}
