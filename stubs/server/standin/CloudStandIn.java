// Stand-in for the cloud service, for local runs and tests (not part of the app).
// One loopback server (HTTPS on 127.0.0.1:443, plain HTTP on 127.0.0.1:80) that answers every
// host name the app uses, chosen by the Host header: the cloud server (sign-in, session check,
// account, file service, file pages), the account hosts (OAuth 1.0a sign-up, forgot password),
// the feedback host and the CA host. Names are pointed at 127.0.0.1 by stubs/server/hosts
// (-Djdk.net.hosts.file); its certificate is trusted through stubs/server/tls/truststore.p12 (the
// development hosts then also install the CA certificate the CA host serves).
// Start by hand: mvn -B -q test-compile && java -cp target/test-classes standin.CloudStandIn
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.MiniHttp.Request;
import standin.MiniHttp.Response;

public final class CloudStandIn {
    /** The body the app compares a listing or account reply with to detect an expired session. */
    public static final String SESSION_EXPIRED = "Your session has expired. Please sign in again.";
    public static final String SESSION_COOKIE = "JSESSIONID";
    public static final List<String> CLOUD_HOSTS = List.of("www.appserver.example", "www.devel.appserver.example", "www.test.appserver.example");
    public static final List<String> ACCOUNT_HOSTS = List.of("account.acme.example", "account.test.acme.example", "account.devel.acme.example");
    public static final String FEEDBACK_HOST = "www.feedback.example";
    public static final String CA_HOST = "ca.acme.example";

    private static final Pattern FILE_OP = Pattern.compile("/files/([^/]+)(/path|/info|/icon(?:/[^/]*)?)?/?");
    private static final Pattern FAVORITE = Pattern.compile("/app/files/([^/]+)/favorite/?");
    private static final Pattern PAGE = Pattern.compile("/(?:objects|app/view/file|app/objects)/([^/]+)/?");

    private final SecureRandom random = new SecureRandom();
    private final FileTree tree;
    private final byte[] caCert;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();   // cookie value -> userId
    private final Set<String> csrfTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String[]> requestTokens = new ConcurrentHashMap<>(); // token -> {secret, callback, verifier}
    private final Map<String, String> settings = new ConcurrentHashMap<>();   // userId -> last settings JSON
    private volatile Map<String, String> lastFeedback;
    private volatile boolean failing;
    private final ExecutorService pool;
    private final MiniHttp https, http;

    private CloudStandIn(Path dataDir) throws Exception {
        Path tls = dataDir.toAbsolutePath().getParent().resolve("tls");
        tree = new FileTree(dataDir);
        caCert = Files.readAllBytes(tls.resolve("AcmeCA3.crt"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(tls.resolve("server.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stand-in worker");
            t.setDaemon(true);
            return t;
        });
        https = new MiniHttp(443, ssl, this::handle, pool);
        try {
            http = new MiniHttp(80, null, this::handle, pool);
        } catch (IOException e) {
            https.close();
            pool.shutdownNow();
            throw e;
        }
    }

    /** Loads the data folder and listens on 127.0.0.1:443 (HTTPS) and 127.0.0.1:80 (HTTP). */
    public static CloudStandIn start(Path dataDir) {
        try {
            return new CloudStandIn(dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start: " + e, e);
        }
    }

    public void stop() {
        https.close();
        http.close();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/server/data");
        CloudStandIn server = start(data);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in cloud service on https://127.0.0.1:443 and http://127.0.0.1:80, data from " + data.toAbsolutePath());
        System.out.println("  cloud server:  " + String.join(", ", CLOUD_HOSTS) + " (and any other name)");
        System.out.println("  account hosts: " + String.join(", ", ACCOUNT_HOSTS));
        System.out.println("  feedback host: " + FEEDBACK_HOST + "   CA host: https://" + CA_HOST + "/AcmeCA3.crt");
        for (Map<String, Object> u : server.tree.users.values())
            System.out.println("  user " + u.get("email") + " / " + u.get("password") + "  (user-" + u.get("userId") + ")");
        System.out.println("Runs until killed.");
        Thread.currentThread().join();
    }

    // ---- hooks for tests in the same JVM ----

    /** Forgets every session: the next listing or account request gets the expired-session body. */
    public void expireSessions() { sessions.clear(); }

    /** While on, the cloud host answers every request with a server error (500, a plain-text page). */
    public void failRequests(boolean on) { failing = on; }

    /** Changes a user's password on the server side (as if changed elsewhere): the old one no longer signs in. */
    public void setPassword(String email, String password) { tree.userByEmail(email).put("password", password); }

    /** A file added on the server side (folders above it are made); mimeType may be a key of data/files.json's table ("nb", "txt", ...). Returns its uuid. */
    public String addFile(String userId, String relPath, String mimeType) { return tree.add(userId, relPath, mimeType).uuid; }

    /** The last JSON body posted to app/cloudsession/settings by that user, or null. */
    public String lastSettings(String userId) { return settings.get(userId); }

    /** The parameters of the last feedback message received, or null. */
    public Map<String, String> lastFeedback() { return lastFeedback; }

    public String userId(String email) {
        Map<String, Object> u = tree.userByEmail(email);
        return u == null ? null : Json.str(u, "userId", null);
    }

    /** The file at user-<userId>/<relPath> as the listing sends it (seen by its owner), or null. */
    public Map<String, Object> file(String userId, String relPath) {
        FileTree.Node n = tree.at(userId, relPath);
        return n == null ? null : tree.json(n, userId);
    }

    /** The files a listing query (e.g. "path=user-<id>/Documents/*" or "favorites=true") gives that user. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> list(String userId, String query) {
        Object body = tree.list(userId, MiniHttp.form(query)).body;
        Object files = body instanceof Map ? ((Map<String, Object>) body).get("files") : null;
        return files == null ? List.of() : (List<Map<String, Object>>) files;
    }

    // ---- routing ----

    private Response handle(Request r) throws Exception {
        if (r.host.equals(CA_HOST)) return r.secure ? caHost(r) : Response.text(404, "The CA certificate is served over https only.");
        if (!r.secure) // every other name is served over https only
            return new Response(301).header("Location", "https://" + r.header("Host") + r.path + (r.rawQuery.isEmpty() ? "" : "?" + r.rawQuery));
        if (ACCOUNT_HOSTS.contains(r.host)) return accountHost(r);
        if (r.host.equals(FEEDBACK_HOST)) return feedbackHost(r);
        return cloudHost(r);
    }

    private Response caHost(Request r) {
        if (r.path.equals("/AcmeCA3.crt") && (r.method.equals("GET") || r.method.equals("HEAD")))
            return Response.of(200, "application/x-x509-ca-cert", caCert);
        return Response.text(404, "Not found: " + r.path);
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n<body>\n"
                + body + "\n</body></html>\n";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    // ---- cloud server ----

    private String user(Request r) {
        String c = r.cookie(SESSION_COOKIE);
        return c == null ? null : sessions.get(c);
    }

    private Response json(FileTree.Result res) {
        return Response.json(res.status, res.body);
    }

    private Response cloudHost(Request r) throws IOException {
        String p = r.path;
        String m = r.method;
        String user = user(r);
        String base = "https://" + r.header("Host");
        if (failing) return Response.text(500, "Internal server error.");
        if (p.equals("/") && m.equals("GET"))
            return Response.html(200, page("Cloud", user == null ? "<p>Cloud stand-in. <a href=\"/login\">Sign in</a></p>"
                    : "<p>Signed in as " + esc(Json.str(tree.users.get(user), "email", "")) + ". <a href=\"/app/\">Files</a></p>"));
        if (p.equals("/login") && m.equals("GET")) return Response.redirect(base + "/auth/sign-in");
        if (p.equals("/auth/sign-in") && m.equals("GET")) return signInPage();
        if (p.equals("/auth/sign-in") && m.equals("POST")) {   // the plain form: username, password
            Map<String, String> f = r.params();
            String id = checkPassword(f.get("username"), f.get("password"));
            return id == null ? signInPage() : signedIn(base, id);
        }
        if (p.equals("/auth/login.do") && m.equals("POST")) {  // the CSRF form
            Map<String, String> f = r.params();
            String id = f.get("_csrf") != null && csrfTokens.contains(f.get("_csrf")) ? checkPassword(f.get("j_username"), f.get("j_password")) : null;
            return id == null ? Response.redirect(base + "/auth/sign-in") : signedIn(base, id);
        }
        if (p.equals("/auth/sign-out")) {
            if (r.cookie(SESSION_COOKIE) != null) sessions.remove(r.cookie(SESSION_COOKIE));
            return Response.redirect(base + "/").header("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0; HttpOnly");
        }
        if ((p.equals("/app/") || p.equals("/app")) && m.equals("GET")) {
            if (user == null) return Response.text(401, "Not signed in.");
            List<Map<String, Object>> home = list(user, "path=user-" + user + "/*");
            return Response.html(200, page("Cloud", "<p>Signed in as " + esc(Json.str(tree.users.get(user), "email", ""))
                    + "; " + home.size() + " entries in the home folder.</p>"));
        }
        if ((p.equals("/app/account/info") || p.equals("/app/account") || p.equals("/app/account/")) && m.equals("GET"))
            return user == null ? Response.text(200, SESSION_EXPIRED) : Response.json(200, account(user));
        if ((p.equals("/app/files") || p.equals("/app/files/")) && m.equals("GET"))
            return user == null ? Response.text(200, SESSION_EXPIRED) : json(tree.list(user, r.query()));
        if (p.equals("/app/cloudsession/settings") && m.equals("POST")) {
            if (user == null) return Response.text(401, SESSION_EXPIRED);
            Object parsed;
            try {
                parsed = Json.parse(r.bodyText());
            } catch (RuntimeException e) {
                return Response.text(400, "The settings are not JSON: " + e.getMessage());
            }
            if (!(parsed instanceof Map)) return Response.text(400, "The settings must be a JSON object.");
            settings.put(user, r.bodyText());
            return Response.json(200, parsed);
        }
        if ((p.equals("/app/newNotebook") || p.equals("/app/newNotebook/")) && m.equals("GET")) {
            if (user == null) return Response.redirect(base + "/");
            return Response.redirect(base + "/objects/" + tree.newNotebook(user).uuid);
        }
        Matcher fav = FAVORITE.matcher(p);
        if (fav.matches() && (m.equals("PUT") || m.equals("DELETE"))) {
            if (user == null) return Response.text(401, SESSION_EXPIRED);
            FileTree.Node n = tree.find(URLDecoder.decode(fav.group(1), StandardCharsets.UTF_8));
            return n == null ? json(FileTree.Result.error(404, "No such file.")) : json(tree.favorite(n, user, m.equals("PUT")));
        }
        Matcher op = FILE_OP.matcher(p);
        if (op.matches()) {
            String what = op.group(2) == null ? "" : op.group(2);
            if (user == null) return what.equals("/info") ? Response.text(200, SESSION_EXPIRED) : Response.text(401, SESSION_EXPIRED);
            FileTree.Node n = tree.find(URLDecoder.decode(op.group(1), StandardCharsets.UTF_8));
            if (n == null || !tree.canSee(n, user)) return json(FileTree.Result.error(404, "No such file."));
            if (what.equals("/path") && m.equals("PUT")) {
                String target = r.query().get("path");
                return target == null ? json(FileTree.Result.error(400, "The path parameter is missing.")) : json(tree.move(n, user, target));
            }
            if (what.equals("/info") && m.equals("GET")) return Response.json(200, List.of(tree.json(n, user)));
            if (what.startsWith("/icon") && m.equals("GET")) return Response.of(200, "image/png", icon(n));
            if (what.isEmpty() && m.equals("DELETE")) return json(tree.delete(n, user));
            if (what.isEmpty() && m.equals("GET")) return Response.json(200, tree.json(n, user));
            return Response.text(405, m + " is not supported on " + p);
        }
        Matcher pg = PAGE.matcher(p);
        if (pg.matches() && m.equals("GET")) {
            if (user == null) return Response.redirect(base + "/");
            FileTree.Node n = tree.find(URLDecoder.decode(pg.group(1), StandardCharsets.UTF_8));
            if (n == null || !tree.canSee(n, user)) return Response.html(404, page("Not found", "<p>No such file.</p>"));
            if (n.owner.equals(user)) tree.touch(n);
            return Response.html(200, filePage(n));
        }
        return Response.text(404, "Not found: " + m + " " + p);
    }

    private Response signInPage() {
        String t = token();
        if (csrfTokens.size() > 1000) csrfTokens.clear();
        csrfTokens.add(t);
        return Response.html(200, page("Sign in",
                "<meta name=\"_csrf_header\" content=\"X-CSRF-TOKEN\"/>\n"
                + "<form id=\"login\" method=\"post\" action=\"/auth/login.do\">\n"
                + "<input type=\"hidden\" name=\"_csrf\" value=\"" + t + "\"/>\n"
                + "<label>E-mail <input type=\"text\" name=\"j_username\"/></label>\n"
                + "<label>Password <input type=\"password\" name=\"j_password\"/></label>\n"
                + "<label><input type=\"checkbox\" name=\"j_staySignedIn\" checked=\"checked\"/> Stay signed in</label>\n"
                + "<input type=\"submit\" value=\"Sign in\"/>\n</form>"));
    }

    private String checkPassword(String email, String password) {
        Map<String, Object> u = tree.userByEmail(email);
        return u != null && password != null && password.equals(Json.str(u, "password", null)) ? Json.str(u, "userId", null) : null;
    }

    private Response signedIn(String base, String userId) {
        String s = token();
        sessions.put(s, userId);
        return Response.redirect(base + "/app/").header("Set-Cookie", SESSION_COOKIE + "=" + s + "; Path=/; HttpOnly");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> account(String userId) {
        Map<String, Object> u = tree.users.get(userId);
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("userId", userId);
        a.put("userEmail", u.get("email"));
        a.put("firstName", u.get("firstName"));
        a.put("lastName", u.get("lastName"));
        a.put("displayName", u.get("firstName") + " " + u.get("lastName"));
        List<Object> subs = new ArrayList<>();
        for (Object plan : (List<Object>) u.get("plans")) subs.add(Map.of("planInfo", plan));
        a.put("subscriptions", subs);
        return a;
    }

    /** A one-colour square telling the kinds apart (folder, notebook, form, task, image, text, other). */
    private static byte[] icon(FileTree.Node n) throws IOException {
        String t = n.mimeType;
        int rgb = n.dir() ? 0xE0A526 : t.contains("notebook") ? 0xC0392B : t.contains("form") ? 0x27AE60
                : t.contains("task") ? 0x8E44AD : t.startsWith("image/") ? 0x2E86DE : t.startsWith("text/") ? 0x7F8C8D
                : t.contains("expression") ? 0x16A085 : 0x34495E;
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                img.setRGB(x, y, x < 4 || y < 4 || x > 59 || y > 59 ? 0xFFFFFF : rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The page a file opens in (the app's web view shows it; no script, no library). */
    private String filePage(FileTree.Node n) {
        String t = n.mimeType;
        StringBuilder b = new StringBuilder("<h1 id=\"file-name\">" + esc(n.name) + "</h1>\n");
        if (n.expires != null && n.expires.isBefore(java.time.Instant.now()))
            b.append("<p class=\"archived\">This file is archived.</p>\n");
        if (t.contains("notebook") || n.name.endsWith(".nb")) {
            b.append("<div id=\"notebook\" class=\"notebook\" data-uuid=\"").append(n.uuid).append("\">\n")
             .append("<div class=\"cell\" data-style=\"Title\">").append(esc(n.name.replaceFirst("\\.nb$", ""))).append("</div>\n")
             .append("<div class=\"cell\" data-style=\"Input\"><textarea class=\"input\">").append(esc(n.content)).append("</textarea></div>\n</div>");
        } else if (t.contains("form")) {
            b.append("<form class=\"form\"><label>Value <input type=\"text\" name=\"value\"/></label><input type=\"submit\" value=\"Submit\"/></form>");
        } else if (t.contains("task")) {
            b.append("<p class=\"task\">Scheduled task.</p>");
        } else if (t.startsWith("image/")) {
            b.append("<img src=\"/files/").append(n.uuid).append("/icon/IOS\" alt=\"").append(esc(n.name)).append("\"/>");
        } else if (t.startsWith("text/")) {
            b.append("<pre class=\"text\">").append(esc(n.content)).append("</pre>");
        } else {
            b.append("<p class=\"type\">").append(esc(t)).append("</p>");
        }
        return page(n.name, b.toString());
    }

    // ---- account hosts: OAuth 1.0a sign-up (signatures are not checked), forgot password ----

    private static Map<String, String> oauthParams(Request r) {
        Map<String, String> p = r.params();
        String auth = r.header("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            Matcher kv = Pattern.compile("([\\w]+)=\"([^\"]*)\"").matcher(auth);
            while (kv.find()) p.putIfAbsent(kv.group(1), URLDecoder.decode(kv.group(2), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static String callbackUrl(String callback, String token, String verifier) {
        return callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + enc(token) + "&oauth_verifier=" + enc(verifier);
    }

    private Response accountHost(Request r) {
        String p = r.path;
        if (p.equals("/auth/request-token") && r.method.equals("POST")) {
            Map<String, String> o = oauthParams(r);
            String t = "rt-" + token(), secret = token();
            if (requestTokens.size() > 1000) requestTokens.clear();
            // A request token is handed out here even when no oauth_callback is sent, and such a
            // request is taken as out-of-band ("oob"); OAuth 1.0a makes oauth_callback a required
            // parameter of the temporary-credentials request.
            requestTokens.put(t, new String[] {secret, o.getOrDefault("oauth_callback", "oob"), null});
            return Response.text(200, "oauth_token=" + t + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
        }
        // Anyone holding a known request token gets a verifier from this page or its /done form,
        // with no sign-in and no approval step in this stub; under OAuth 1.0a the server verifies
        // the resource owner's identity and asks for authorization before it sends the verifier
        // back through the callback.
        if ((p.equals("/auth/confirm-access") || p.equals("/auth/confirm-access/done")) && r.method.equals("GET")) {
            String t = r.query().get("oauth_token");
            String[] rt = t == null ? null : requestTokens.get(t);
            if (rt == null) return Response.html(400, page("Error", "<p>Error: unknown or used request token.</p>"));
            synchronized (rt) {
                if (rt[2] == null) rt[2] = token();
            }
            String done = callbackUrl(rt[1], t, rt[2]);
            if (p.endsWith("/done")) return Response.redirect(done);
            boolean create = "true".equals(r.query().get("mobileCreateAccount"));
            return Response.html(200, page(create ? "Create an account" : "Allow access",
                    "<h1>" + (create ? "Create an account" : "Allow access") + "</h1>\n"
                    + "<form id=\"confirm\" method=\"get\" action=\"/auth/confirm-access/done\">\n"
                    + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + esc(t) + "\"/>\n"
                    + "<input type=\"submit\" value=\"Continue\"/>\n</form>\n"
                    + "<p><a id=\"continue\" href=\"" + esc(done) + "\">Continue in the app</a></p>"));
        }
        if (p.equals("/auth/access-token") && r.method.equals("POST")) {
            Map<String, String> o = oauthParams(r);
            String t = o.get("oauth_token");
            String[] rt = t == null ? null : requestTokens.get(t);
            if (rt == null) return Response.text(400, "oauth_problem=token_rejected");
            if (rt[2] == null || !rt[2].equals(o.get("oauth_verifier"))) return Response.text(400, "oauth_problem=verifier_invalid");
            requestTokens.remove(t);
            // The access token and secret are fresh random values that this stub does not keep
            // anywhere; under OAuth 1.0a the server records the token credentials it issues, so
            // that later requests signed with them can be checked.
            return Response.text(200, "oauth_token=at-" + token() + "&oauth_token_secret=" + token());
        }
        if (p.equals("/auth/forgot-password")) {
            String email = r.params().get("email");
            if (r.method.equals("POST") && email != null)
                return Response.html(200, page("Forgot password", "<p>If " + esc(email) + " has an account, a reset link is on its way.</p>"));
            return Response.html(200, page("Forgot password", "<h1>Forgot your password?</h1>\n"
                    + "<form method=\"post\" action=\"/auth/forgot-password\"><label>E-mail <input type=\"text\" name=\"email\"/></label>"
                    + "<input type=\"submit\" value=\"Send reset link\"/></form>"));
        }
        if (p.equals("/") && r.method.equals("GET"))
            return Response.html(200, page("Account", "<p>Account stand-in. <a href=\"/auth/forgot-password\">Forgot password</a></p>"));
        return Response.text(404, "Not found: " + r.method + " " + p);
    }

    // ---- feedback host ----

    private Response feedbackHost(Request r) {
        if (!r.path.equals("/input/sendmessage.jsp")) return Response.text(404, "Not found: " + r.path);
        Map<String, String> f = r.params();
        List<String> missing = new ArrayList<>();
        for (String k : List.of("Email", "Message"))
            if (f.getOrDefault(k, "").trim().isEmpty()) missing.add(k);
        if (!missing.isEmpty())
            return Response.html(200, page("Error", "<p>Error: the message was not sent; missing " + String.join(" and ", missing) + ".</p>"));
        lastFeedback = Map.copyOf(f);
        return Response.html(200, page("Thank you", "<p>Thank you, your message was received.</p>"));
    }
}
