// Stand-in for the cloud service, for local runs and tests (not part of the app).
// A very small HTTP/1.1 server on one loopback port, plain or TLS, one request per connection.
// It is written here rather than taken from com.sun.net.httpserver because that server rewrites
// header names ("Content-Type" goes out as "Content-type"), and the app's sign-up code looks up
// "Content-Type" with exactly that spelling.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import javax.net.ssl.SSLContext;

final class MiniHttp {
    interface Handler { Response handle(Request r) throws Exception; }

    static final class Request {
        String method, path, rawQuery, host;
        boolean secure;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];

        String header(String name) { return headers.get(name); }
        String bodyText() { return new String(body, StandardCharsets.UTF_8); }

        /** Query parameters (decoded; the first of a repeated name wins). */
        Map<String, String> query() { return form(rawQuery); }

        /** Query parameters plus, for a form body, the body's parameters. */
        Map<String, String> params() {
            Map<String, String> p = query();
            String type = header("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded"))
                form(bodyText()).forEach(p::putIfAbsent);
            return p;
        }

        String cookie(String name) {
            String all = header("Cookie");
            if (all == null) return null;
            for (String part : all.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
            }
            return null;
        }
    }

    static Map<String, String> form(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return m;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static final class Response {
        final int status;
        final List<String[]> headers = new ArrayList<>();
        byte[] body = new byte[0];

        Response(int status) { this.status = status; }

        Response header(String name, String value) { headers.add(new String[] {name, value}); return this; }

        static Response of(int status, String contentType, byte[] body) {
            Response r = new Response(status).header("Content-Type", contentType);
            r.body = body;
            return r;
        }
        static Response text(int status, String text) {
            return of(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }
        static Response html(int status, String html) {
            return of(status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }
        static Response json(int status, Object value) {
            return of(status, "application/json; charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
        static Response redirect(String location) {
            return new Response(302).header("Location", location);
        }
    }

    private final ServerSocket socket;
    private final boolean secure;
    private final Handler handler;
    private final ExecutorService pool;
    private final Thread acceptor;

    MiniHttp(int port, SSLContext ssl, Handler handler, ExecutorService pool) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        this.socket = ssl == null ? new ServerSocket() : ssl.getServerSocketFactory().createServerSocket();
        this.socket.setReuseAddress(true);
        this.socket.bind(address, 50);
        this.secure = ssl != null;
        this.handler = handler;
        this.pool = pool;
        this.acceptor = new Thread(this::acceptLoop, "stand-in accept :" + port);
        this.acceptor.setDaemon(true);
        this.acceptor.start();
    }

    void close() {
        try { socket.close(); } catch (IOException ignored) { }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                pool.execute(() -> serve(s));
            } catch (Exception e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            c.setSoTimeout(30000);
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            Request r = read(in, out);
            if (r == null) return;
            Response resp;
            try {
                resp = handler.handle(r);
            } catch (Exception e) {
                resp = Response.text(500, "Stand-in error: " + e);
            }
            write(out, r, resp);
        } catch (Exception ignored) {
            // a client that went away or did not finish its TLS handshake
        }
    }

    private Request read(InputStream in, OutputStream out) throws IOException {
        String line = line(in);
        if (line == null || line.isEmpty()) return null;
        String[] parts = line.split(" ");
        if (parts.length < 2) return null;
        Request r = new Request();
        r.secure = secure;
        r.method = parts[0].toUpperCase(Locale.ROOT);
        String target = parts[1];
        int scheme = target.indexOf("://");
        if (scheme > 0) target = target.substring(Math.max(target.indexOf('/', scheme + 3), scheme + 3)); // absolute form
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        r.rawQuery = q < 0 ? "" : target.substring(q + 1);
        for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
            int colon = h.indexOf(':');
            if (colon > 0) r.headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
        }
        String host = r.header("Host") == null ? "localhost" : r.header("Host");
        r.host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        if ("100-continue".equalsIgnoreCase(r.header("Expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        if ("chunked".equalsIgnoreCase(r.header("Transfer-Encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in))
                b.write(in.readNBytes(n));
            for (String t; (t = line(in)) != null && !t.isEmpty(); ) { } // trailers
            r.body = b.toByteArray();
        } else if (r.header("Content-Length") != null) {
            r.body = in.readNBytes(Integer.parseInt(r.header("Content-Length").trim()));
        }
        return r;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') b.write(c);
            if (b.size() > 65536) throw new IOException("line too long");
        }
        return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream out, Request r, Response resp) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(resp.status).append(' ').append(reason(resp.status)).append("\r\n");
        for (String[] h : resp.headers) head.append(h[0]).append(": ").append(h[1]).append("\r\n");
        head.append("Content-Length: ").append(resp.body.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!r.method.equals("HEAD")) out.write(resp.body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 204: return "No Content";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            default: return status < 400 ? "OK" : "Error";
        }
    }
}
