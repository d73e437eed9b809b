// Stand-in for the book store's web server and the annotation sync server, which cannot be had.
// It serves, over plain HTTP on this machine, what the app calls: sign-in with session cookies,
// registration, password recovery, sign-out, the first-run user look-up, the list of bought books
// (windows-1252 text records), the device and token JSON endpoints, validated book downloads and
// covers, the suggestions feed, simple store and help pages, and POST v1/sync (see SyncData).
// Books come from the folder it is started with (see Catalog); accounts, purchases, devices and
// annotations are kept in memory, and an optional accounts.txt in that folder holds accounts to
// start with ("email<TAB>password" per line). Payment is not rebuilt: the checkout page answers
// unpaid and records nothing; only a test puts a book in an account (addPurchase). The app is
// pointed at it with the system property ebookreader.server = getBaseUrl().
//
// Start: StoreServer.start(port, folder) (0 = a free port), or from a command line:
//   java standin.store.StoreServer [--port N] [--max-devices N] BOOK_FOLDER
package standin.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StoreServer {

    /** Page title the app recognises as the sign-in page (EbooksComCommands.checkNotLoginPage). */
    private static final String LOGIN_PAGE_TITLE = "eBooks.com - Account Login";
    private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");
    private static final long LINK_VALIDITY_SECONDS = 24 * 60 * 60;

    private static final class Account {
        long userId;
        String email;
        String password;
        final Set<String> devices = new LinkedHashSet<>();
        final Map<Long, Long> purchases = new LinkedHashMap<>(); // book id -> invoice id
        int passwordResets;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Catalog catalog;
    private final SyncData sync = new SyncData();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Account> accounts = new LinkedHashMap<>();   // by lower-case email
    private final Map<String, Account> sessions = new HashMap<>();         // by authenticator
    private final Map<String, Set<String>> loginsByAddress = new HashMap<>();
    private final Map<String, List<String>> deviceActions = new HashMap<>(); // token -> actions
    private final Map<String, Object[]> downloads = new HashMap<>();       // token -> {Account, Book}
    private long nextUserId = 100001;
    private long nextInvoiceId = 500001;
    private int maxDevices = 5;
    private boolean syncDown;

    private StoreServer(int port, File folder) throws IOException {
        catalog = new Catalog(folder);
        loadAccounts(new File(folder, "accounts.txt"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "store-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StoreServer start(int port, File bookFolder) throws IOException {
        return new StoreServer(port, bookFolder);
    }

    public static void main(String[] args) throws IOException {
        int port = 8123;
        int devices = 5;
        File folder = null;
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            } else if ("--max-devices".equals(args[i])) {
                devices = Integer.parseInt(args[++i]);
            } else {
                folder = new File(args[i]);
            }
        }
        if (folder == null || !folder.isDirectory()) {
            System.err.println("usage: StoreServer [--port N] [--max-devices N] BOOK_FOLDER");
            System.exit(2);
        }
        StoreServer s = start(port, folder);
        s.setMaxDevices(devices);
        System.out.println("store stand-in: " + s.getBaseUrl() + " (" + s.catalog.all().size()
                + " books; -Debookreader.server=" + s.getBaseUrl() + ")");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized void setMaxDevices(int maxDevices) {
        this.maxDevices = maxDevices;
    }

    /**
     * The actions a device token sent to api/devices/actions, in order: each its ActionType code,
     * with ":userId" when signed in ("3", "5:100001").
     */
    public synchronized List<String> deviceActions(String token) {
        return new ArrayList<>(deviceActions.getOrDefault(token, new ArrayList<>()));
    }

    /** While down, POST v1/sync answers 503 (the sync service is out of order). */
    public synchronized void setSyncDown(boolean down) {
        this.syncDown = down;
    }

    /** Adds an account (as registration does) and returns its user id. */
    public synchronized long addAccount(String email, String password) {
        Account a = accounts.get(email.toLowerCase(Locale.ROOT));
        if (a == null) {
            a = new Account();
            a.userId = nextUserId++;
            a.email = email;
            accounts.put(email.toLowerCase(Locale.ROOT), a);
        }
        a.password = password;
        return a.userId;
    }

    /** Puts a catalogue book in an account, as a paid purchase would; for tests only. */
    public synchronized void addPurchase(String email, long bookId) {
        Account a = accounts.get(email.toLowerCase(Locale.ROOT));
        if (a == null || catalog.find(bookId) == null) {
            throw new IllegalArgumentException("unknown account or book: " + email + ", " + bookId);
        }
        a.purchases.putIfAbsent(bookId, nextInvoiceId++);
    }

    private void loadAccounts(File file) throws IOException {
        if (!file.isFile()) {
            return;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.split("\t");
            if (line.trim().isEmpty() || line.startsWith("#") || parts.length < 2) {
                continue;
            }
            addAccount(parts[0].trim(), parts[1]);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private static final class Reply {
        int status = 200;
        String contentType = "text/html; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, List<String>> headers = new LinkedHashMap<>();

        Reply header(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(exchange);
            }
        } catch (Exception e) {
            reply = text(500, "server error: " + e);
        }
        for (Map.Entry<String, List<String>> h : reply.headers.entrySet()) {
            for (String v : h.getValue()) {
                exchange.getResponseHeaders().add(h.getKey(), v);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(reply.body);
            }
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
        Map<String, String> query = params(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            String body = new String(Catalog.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                query.putAll(params(body));
            }
            query.put("", body);
        }
        Account user = sessionAccount(ex);

        switch (path) {
            case "/account/login-auth-iphone.asp": return login(ex, query);
            case "/account/register-submit-er.asp": return register(ex, query);
            case "/account/forgotten-er.asp": return forgotten(query);
            case "/account/logout-iphone.asp": return logout(ex);
            case "/account/getusernamebyip.asp": return usernameByAddress(ex);
            case "/account/view-all-string-mobile.1.0.4.asp": return bookList(user);
            case "/account/validate-download.asp": return validate(ex, user, query);
            case "/login/ebookreader/token": return deviceToken(query.get(""));
            case "/api/devices/actions": return deviceAction(ex, user, query.get(""));
            case "/v1/sync": return syncRequest(query.get(""));
            case "/ebr/suggestions.asp": return suggestions(query.get("term"));
            default: break;
        }
        if (path.startsWith("/files/")) return download(path.substring("/files/".length()));
        if (path.startsWith("/covers/")) return cover(path);
        return page(ex, path, query, user);
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(decode(key), decode(value));
        }
        return result;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> result = new HashMap<>();
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return result;
        }
        for (String header : headers) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    result.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }
        return result;
    }

    /** The session authenticator the request's userPTI cookie carries; null when it carries none. */
    private static String authenticator(HttpExchange ex) {
        String pti = cookies(ex).get("userPTI");
        if (pti == null || !pti.startsWith("authenticator=")) {
            return null;
        }
        return pti.substring("authenticator=".length());
    }

    /** The account whose session authenticator the request's userPTI cookie carries. */
    private Account sessionAccount(HttpExchange ex) {
        String authenticator = authenticator(ex);
        return authenticator == null ? null : sessions.get(authenticator);
    }

    private static Reply text(int status, String text) {
        Reply r = new Reply();
        r.status = status;
        r.contentType = "text/plain; charset=utf-8";
        r.body = text.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Reply json(int status, Object value) {
        Reply r = new Reply();
        r.status = status;
        r.contentType = "application/json; charset=utf-8";
        r.body = Json.write(value).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Reply html(int status, String title, String body) {
        Reply r = new Reply();
        r.status = status;
        r.body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    private static String address(HttpExchange ex) {
        return ex.getRemoteAddress().getAddress().getHostAddress();
    }

    private static String origin(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
    }

    /** 16 random bytes in hex: a session authenticator or a download name. */
    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    // ------------------------------------------------------------------ account pages

    /** Starts a session: the app reads UName/UID from the "user" cookie, the authenticator from "userPTI". */
    private Reply startSession(HttpExchange ex, Account a, Reply reply) {
        String token = newToken();
        sessions.put(token, a);
        loginsByAddress.computeIfAbsent(address(ex), k -> new LinkedHashSet<>()).add(a.email);
        reply.header("Set-Cookie", "user=UName=" + encode(a.email) + "&UID=" + a.userId + "; Path=/");
        reply.header("Set-Cookie", "userPTI=authenticator=" + token + "; Path=/");
        return reply;
    }

    private Reply login(HttpExchange ex, Map<String, String> q) {
        Account a = accounts.get(String.valueOf(q.get("txtUsername")).toLowerCase(Locale.ROOT));
        if (a == null || !a.password.equals(q.get("txtPassword"))) {
            return loginPage("The email or password is not correct.");
        }
        Reply reply = html(302, "Signed in", "<p>Signed in as " + esc(a.email) + "</p>");
        reply.header("Location", "/account/");
        return startSession(ex, a, reply);
    }

    private static Reply loginPage(String message) {
        Reply r = new Reply();
        r.body = ("<!DOCTYPE html><html><head><title>" + LOGIN_PAGE_TITLE + "</title></head><body>"
                + "<p>" + esc(message) + "</p>"
                + "<form method=\"get\" action=\"/account/login-auth-iphone.asp\">"
                + "<input name=\"txtUsername\"><input name=\"txtPassword\" type=\"password\">"
                + "<button type=\"submit\">Sign in</button></form></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /** 1: registered and signed in; 0: the email is taken; -1: the input is not acceptable. */
    private Reply register(HttpExchange ex, Map<String, String> q) {
        String email = q.get("txtEmail");
        String password = q.get("txtPassword");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password == null || password.isEmpty()) {
            return text(200, "-1");
        }
        if (accounts.containsKey(email.toLowerCase(Locale.ROOT))) {
            return text(200, "0");
        }
        addAccount(email, password);
        return startSession(ex, accounts.get(email.toLowerCase(Locale.ROOT)), text(200, "1"));
    }

    /** 1: a recovery mail goes out; 0: no account has this email. */
    private Reply forgotten(Map<String, String> q) {
        Account a = accounts.get(String.valueOf(q.get("txtEmail")).toLowerCase(Locale.ROOT));
        if (a == null) {
            return text(200, "0");
        }
        a.passwordResets++;
        return text(200, "1");
    }

    private Reply logout(HttpExchange ex) {
        String authenticator = authenticator(ex);
        if (authenticator != null) {
            sessions.remove(authenticator);
        }
        Reply reply = html(200, "Signed out", "<p>You are signed out.</p>");
        reply.header("Set-Cookie", "user=; Path=/; Max-Age=0");
        reply.header("Set-Cookie", "userPTI=; Path=/; Max-Age=0");
        return reply;
    }

    /** The account signed in from the caller's address, as LaunchUserResponseParser reads it. */
    private Reply usernameByAddress(HttpExchange ex) {
        Set<String> emails = loginsByAddress.get(address(ex));
        if (emails == null || emails.isEmpty()) {
            return text(200, "no-user-found");
        }
        if (emails.size() > 1) {
            return text(200, "multiple-users-found");
        }
        return text(200, emails.iterator().next());
    }

    /**
     * Bought books, one "$$$"-separated record per book, records separated by "<br/>", in
     * windows-1252: Id, Title, Author, PublicationDate, SubjectId, Subject, TotalPages,
     * CurrentPage, InvoiceId, AuthorDisplay, FileSize, AmigoReaderAvailable, BookType (16 EPUB).
     */
    private Reply bookList(Account a) {
        if (a == null) {
            return loginPage("Sign in to see your books.");
        }
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        List<String> records = new ArrayList<>();
        for (Map.Entry<Long, Long> p : a.purchases.entrySet()) {
            Catalog.Book b = catalog.find(p.getKey());
            if (b == null) {
                continue;
            }
            String[] fields = {
                    String.valueOf(b.id), field(b.title), field(b.author), date.format(b.published), "0",
                    field(b.subject), "0", "0", String.valueOf(p.getValue()), field(b.author),
                    String.valueOf(b.file.length()), "0", "pdf".equals(b.format) ? "2" : "16",
            };
            records.add("$$$" + String.join("$$$", fields));
        }
        Reply r = new Reply();
        r.contentType = "text/html; charset=windows-1252";
        r.body = ("<html><head><title>Books</title></head><body>" + String.join("<br/>", records)
                + "</body></html>").getBytes(WINDOWS_1252);
        return r;
    }

    private static String field(String s) {
        return String.valueOf(s).replace("$", "S").replace("<", " ").replace(">", " ");
    }

    /**
     * A download link of a bought book for one device. Success answers with a redirect to the file
     * and the JSON {"success":true,"url":...} as body, so a client that follows redirects gets the
     * book and one that does not reads the link. Failures answer 403 with
     * {"success":false,"message","error_code"}; a device beyond the account's limit gets
     * error_code MAX_DEVICES_REACHED.
     */
    private Reply validate(HttpExchange ex, Account a, Map<String, String> q) {
        if (a == null) {
            return json(403, map("success", false, "message", "Sign in to download books.", "error_code", "NOT_SIGNED_IN"));
        }
        long bookId = parseLong(q.get("bookid"));
        long invoiceId = parseLong(q.get("invoiceid"));
        String deviceId = q.get("deviceid");
        long ts = parseLong(q.get("ts"));
        Long owned = a.purchases.get(bookId);
        Catalog.Book book = catalog.find(bookId);
        if (owned == null || owned != invoiceId || book == null) {
            return json(403, map("success", false, "message", "This book is not in your account.", "error_code", "NOT_OWNED"));
        }
        if (!book.format.equals(q.get("format"))) {
            return json(404, map("success", false, "message", "This format is not available.", "error_code", "NO_FORMAT"));
        }
        if (Math.abs(System.currentTimeMillis() / 1000 - ts) > LINK_VALIDITY_SECONDS) {
            return json(403, map("success", false, "message", "The link has expired.", "error_code", "LINK_EXPIRED"));
        }
        if (deviceId == null || deviceId.isEmpty()) {
            return json(403, map("success", false, "message", "Unknown device.", "error_code", "NO_DEVICE"));
        }
        if (!admitDevice(a, deviceId)) {
            return json(403, map("success", false, "message", "Your account is used on too many devices.", "error_code", "MAX_DEVICES_REACHED"));
        }
        String token = newToken();
        downloads.put(token, new Object[]{a, book});
        String url = origin(ex) + "/files/" + token + "." + book.format;
        Reply reply = json(302, map("success", true, "url", url, "message", "", "error_code", ""));
        reply.header("Location", url);
        return reply;
    }

    /**
     * Adds the device to the account unless the account is at its device limit; a device it
     * already has is always let in.
     */
    private boolean admitDevice(Account a, String device) {
        if (!a.devices.contains(device) && a.devices.size() >= maxDevices) {
            return false;
        }
        a.devices.add(device);
        return true;
    }

    private Reply download(String name) throws IOException {
        Object[] entry = downloads.get(name.replaceFirst("\\.[a-z]+$", ""));
        if (entry == null) {
            return text(404, "no such download");
        }
        Catalog.Book book = (Catalog.Book) entry[1];
        Reply r = new Reply();
        r.contentType = "pdf".equals(book.format) ? "application/pdf" : "application/epub+zip";
        r.body = Files.readAllBytes(book.file.toPath());
        r.header("Content-Size", String.valueOf(r.body.length));
        return r;
    }

    private Reply cover(String path) throws IOException {
        long id = parseLong(path.replaceFirst("^/covers/(large/)?", "").replaceFirst("\\..*$", ""));
        Catalog.Book book = catalog.find(id);
        byte[] bytes = book == null ? null : catalog.cover(book);
        if (bytes == null) {
            return text(404, "no cover");
        }
        Reply r = new Reply();
        boolean png = bytes.length > 4 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        r.contentType = png ? "image/png" : "image/jpeg";
        r.body = bytes;
        return r;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    // ------------------------------------------------------------------ JSON endpoints

    /** {"user_id","token","check_value"}: the device signs in with the session authenticator. */
    private Reply deviceToken(String body) {
        Object parsed = Json.parse(body);
        if (!(parsed instanceof Map)) {
            return json(400, map("success", false, "message", "bad request"));
        }
        Map<?, ?> m = (Map<?, ?>) parsed;
        Account a = sessions.get(Json.asString(m.get("check_value")));
        String device = Json.asString(m.get("token"));
        if (a == null || a.userId != Json.asLong(m.get("user_id"), -1)) {
            return json(401, map("success", false, "message", "unknown session"));
        }
        if (device == null || device.isEmpty()) {
            return json(400, map("success", false, "message", "no device"));
        }
        if (!admitDevice(a, device)) {
            return json(403, map("success", false, "message", "too many devices", "error_code", "MAX_DEVICES_REACHED"));
        }
        return json(200, map("success", true, "devices", a.devices.size()));
    }

    /** {"Token","ActionType"} with the api-version header: the actions of each device token. */
    private Reply deviceAction(HttpExchange ex, Account user, String body) {
        if (ex.getRequestHeaders().getFirst("api-version") == null) {
            return json(400, map("success", false, "message", "api-version header missing"));
        }
        Object parsed = Json.parse(body);
        String token = parsed instanceof Map ? Json.asString(((Map<?, ?>) parsed).get("Token")) : null;
        long action = parsed instanceof Map ? Json.asLong(((Map<?, ?>) parsed).get("ActionType"), -1) : -1;
        if (token == null || token.isEmpty() || action < 1 || action > 6) {
            return json(400, map("success", false, "message", "Token and ActionType 1..6 required"));
        }
        deviceActions.computeIfAbsent(token, k -> new ArrayList<>()).add(action + (user != null ? ":" + user.userId : ""));
        return json(200, map("success", true));
    }

    private Reply syncRequest(String body) {
        if (syncDown) {
            return json(503, map("success", false, "error", map("code", 503, "message", "service unavailable")));
        }
        Object parsed = Json.parse(body);
        if (!(parsed instanceof Map)) {
            return json(400, map("success", false, "error", map("code", 400, "message", "bad request")));
        }
        Map<?, ?> request = (Map<?, ?>) parsed;
        long userId = Json.asLong(request.get("userId"), -1);
        boolean known = false;
        for (Account a : accounts.values()) {
            known |= a.userId == userId;
        }
        if (!known) {
            return json(401, map("success", false, "error", map("code", 401, "message", "unknown user")));
        }
        Object books = request.get("books");
        return json(200, sync.sync(userId, books instanceof List ? (List<?>) books : new ArrayList<>()));
    }

    /** Store books matching the term: [{"id","title","author","publisher"}]. */
    private Reply suggestions(String term) {
        List<Object> result = new ArrayList<>();
        if (term != null && !term.trim().isEmpty()) {
            for (Catalog.Book b : catalog.search(term, 20)) {
                result.add(map("id", b.id, "title", b.title, "author", b.author, "publisher", b.publisher));
            }
        }
        return json(200, result);
    }

    // ------------------------------------------------------------------ store and help pages

    private Reply page(HttpExchange ex, String path, Map<String, String> q, Account user) {
        if (path.equals("/")) {
            return html(200, "Store", bookLinks(catalog.all()) + accountLine(user));
        }
        if (path.equals("/search.asp")) {
            return html(200, "Search: " + q.getOrDefault("term", ""), bookLinks(catalog.search(q.get("term"), 100)));
        }
        if (path.startsWith("/book/")) {
            Catalog.Book b = catalog.find(parseLong(path.split("/")[2]));
            if (b == null) {
                return html(404, "Not found", "<p>No such book.</p>");
            }
            String owned = user != null && user.purchases.containsKey(b.id) ? "<p>In your account.</p>"
                    : "<p><a href=\"/purchase/details.asp?bookid=" + b.id + "\">Buy</a></p>";
            return html(200, b.title, "<p>" + esc(b.author) + "</p><p>" + esc(b.publisher) + "</p>"
                    + "<img src=\"/covers/" + b.id + ".jpg\" alt=\"\">" + owned);
        }
        if (path.equals("/purchase/details.asp") || path.equals("/cart/cart.asp")
                || path.startsWith("/account/devices")) {
            if (user == null) {
                Reply r = html(302, "Sign in", "");
                r.header("Location", "/account/login.asp?return=" + encode(ex.getRequestURI().toString()));
                return r;
            }
            if (path.equals("/purchase/details.asp")) {
                Catalog.Book b = catalog.find(parseLong(q.get("bookid")));
                if (b == null) {
                    return html(404, "Not found", "<p>No such book.</p>");
                }
                return html(402, "Not paid", "<p>Payment is not available here: " + esc(b.title)
                        + " was not bought.</p>");
            }
            if (path.startsWith("/account/devices")) {
                if (q.containsKey("remove")) {
                    user.devices.remove(q.get("remove"));
                }
                StringBuilder list = new StringBuilder("<ul>");
                for (String d : user.devices) {
                    list.append("<li>").append(esc(d)).append(" <a href=\"/account/devices/?remove=")
                            .append(encode(d)).append("\">Remove</a></li>");
                }
                return html(200, "Your devices", list + "</ul><p>" + user.devices.size() + " of " + maxDevices + "</p>");
            }
            List<Catalog.Book> bought = new ArrayList<>();
            for (Long id : user.purchases.keySet()) {
                bought.add(catalog.find(id));
            }
            return html(200, "Your books", bookLinks(bought));
        }
        if (path.equals("/account/login.asp") || path.equals("/account/")) {
            return user != null ? html(200, "Your account", accountLine(user)) : loginPage("Sign in to continue.");
        }
        if (path.startsWith("/account/logout")) {
            return logout(ex);
        }
        if (path.startsWith("/information/")) {
            return html(200, path.contains("privacy") ? "Privacy Policy" : "Terms of Use",
                    "<p>The terms of this store.</p>");
        }
        if (path.startsWith("/hc/")) {
            String section = path.substring(path.lastIndexOf('/') + 1).replace('-', ' ');
            return html(200, "Help: " + section, "<p>Help articles on " + esc(section) + ".</p>"
                    + "<p><a href=\"/\">Store</a></p>");
        }
        return html(404, "Not found", "<p>" + esc(path) + "</p>");
    }

    private static String bookLinks(List<Catalog.Book> books) {
        StringBuilder out = new StringBuilder("<ul>");
        for (Catalog.Book b : books) {
            if (b != null) {
                out.append("<li><a href=\"/book/").append(b.id).append("/\">").append(esc(b.title))
                        .append("</a> ").append(esc(b.author)).append("</li>");
            }
        }
        return out.append("</ul>").toString();
    }

    private static String accountLine(Account user) {
        return user == null ? "<p><a href=\"/account/login.asp\">Sign in</a></p>"
                : "<p>" + esc(user.email) + " - <a href=\"/cart/cart.asp\">Your books</a> - "
                + "<a href=\"/account/logout-iphone.asp\">Sign out</a></p>";
    }
}
