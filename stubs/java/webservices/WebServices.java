/*
 * Runs one loopback HTTP server that acts as a forward proxy for the app's fixed service URLs.
 * start() loads the keystore, opens the socket and sets the JVM proxy and trust properties.
 * acceptLoop hands each connection to serve on its own daemon thread. serve unwraps CONNECT into
 * TLS, parses one request and lets dispatch pick the route with the longest matching path prefix
 * for that host.
 */
package webservices;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for every server the app and its modules call (translation services, the app's own server, news,
 * feedback, online parameters, ad configuration). Those servers can't be had here, so this one answers them all on
 * a loopback port it picks. {@link #start()} points the JVM's proxy settings at it, so the callers' fixed URLs stay as
 * written: plain http requests arrive in proxy form, https ones as CONNECT, answered with TLS under the key the build
 * makes with keytool ({@code target/webservices.p12}), which the JVM is told to trust.
 * Each service registers its routes (host and path prefix) in {@link #registerAll()}; data files come from
 * {@code stubs/data}.
 */
public final class WebServices {

    /** Answers one request. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    /** One parsed request. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final Map<String, String> params = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        Request(String method, String host, String path, String query) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
        }

        /** A query or url-encoded form parameter, null when absent. */
        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** One answer. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(String json) {
            return new Response(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Response html(String html) {
            return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public static Response status(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class Route {
        final String host;
        final String pathPrefix;
        final Handler handler;

        Route(String host, String pathPrefix, Handler handler) {
            this.host = host;
            this.pathPrefix = pathPrefix;
            this.handler = handler;
        }
    }

    private static final List<Route> ROUTES = new ArrayList<>();
    private static ServerSocket server;
    private static SSLContext tls;

    private WebServices() {
    }

    /** Every service of the stand-in. */
    private static void registerAll() {
        AdConfigService.register();
        OnlineParamService.register();
        News360Service.register();
        KeyService.register();
        OcrService.register();
        BaiduTranslateService.register();
        YoudaoTranslateService.register();
        NiuTransService.register();
        BingDictService.register();
        FeedbackService.register();
        ArticleService.register();
    }

    /** Adds a route: requests to {@code host} whose path starts with {@code pathPrefix} go to {@code handler}. */
    public static synchronized void route(String host, String pathPrefix, Handler handler) {
        ROUTES.add(new Route(host, pathPrefix, handler));
    }

    /** Starts the server once and points the JVM's proxy and trust settings at it; returns its port. */
    public static synchronized int start() {
        if (server == null) {
            try {
                registerAll();
                File keys = new File(System.getProperty("webservices.keystore", "target/webservices.p12"));
                char[] password = "webservices".toCharArray();
                KeyStore store = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(keys)) {
                    store.load(in, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(store, password);
                tls = SSLContext.getInstance("TLS");
                tls.init(kmf.getKeyManagers(), null, null);
                server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                Thread accept = new Thread(WebServices::acceptLoop, "web-services");
                accept.setDaemon(true);
                accept.start();
                String port = String.valueOf(server.getLocalPort());
                String trust = new File(keys.getParentFile(), "webservices-trust.p12").getAbsolutePath();
                System.setProperty("http.proxyHost", "127.0.0.1");
                System.setProperty("http.proxyPort", port);
                System.setProperty("https.proxyHost", "127.0.0.1");
                System.setProperty("https.proxyPort", port);
                System.setProperty("javax.net.ssl.trustStore", trust);
                System.setProperty("javax.net.ssl.trustStorePassword", "webservices");
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            } catch (Exception e) {
                throw new IllegalStateException("web services stand-in could not start", e);
            }
        }
        return server.getLocalPort();
    }

    /** Reads a data file of {@code stubs/data} as text. */
    public static String data(String name) {
        try (InputStream in = WebServices.class.getResourceAsStream("/webservices/" + name)) {
            if (in == null) {
                throw new IllegalArgumentException("no data file " + name);
            }
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void acceptLoop() {
        while (true) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "web-services-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] parts = line.split(" ");
            if ("CONNECT".equals(parts[0])) {
                String host = parts[1].substring(0, parts[1].indexOf(':'));
                readHeaders(in);
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // The port of the CONNECT target is dropped and no tunnel is opened to the named
                // host: this server ends TLS itself for every host, whereas a real proxy relays
                // the encrypted bytes on to the target.
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                in = new BufferedInputStream(ssl.getInputStream());
                out = ssl.getOutputStream();
                line = readLine(in);
                if (line == null) {
                    return;
                }
                parts = line.split(" ");
            }
            Map<String, String> headers = readHeaders(in);
            String target = parts[1];
            String host = headers.get("host");
            if (target.startsWith("http://") || target.startsWith("https://")) {
                String rest = target.substring(target.indexOf("://") + 3);
                int slash = rest.indexOf('/');
                host = slash < 0 ? rest : rest.substring(0, slash);
                target = slash < 0 ? "/" : rest.substring(slash);
            }
            if (host != null && host.contains(":")) {
                host = host.substring(0, host.indexOf(':'));
            }
            int q = target.indexOf('?');
            Request request = new Request(parts[0], host, q < 0 ? target : target.substring(0, q),
                    q < 0 ? "" : target.substring(q + 1));
            request.headers.putAll(headers);
            request.body = readBody(in, headers);
            parseParams(request.query, request.params);
            String type = request.header("content-type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseParams(request.bodyText(), request.params);
            }
            // Only one request is answered on each connection, which is then closed, whereas an
            // HTTP/1.1 server normally keeps the connection open for further requests.
            write(out, dispatch(request));
        } catch (Exception e) {
            // a broken connection ends its own exchange only
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Response dispatch(Request request) {
        Route best = null;
        synchronized (WebServices.class) {
            for (Route route : ROUTES) {
                // The host is compared without case and without port, so a request to
                // params.zylib.example on any port with path /zylib/v1/params matches.
                if (route.host.equalsIgnoreCase(request.host) && request.path.startsWith(route.pathPrefix)
                        && (best == null || route.pathPrefix.length() > best.pathPrefix.length())) {
                    best = route;
                }
            }
        }
        // A host or path with no route gets a 404 here; a real forward proxy would pass the
        // request on to that host instead.
        if (best == null) {
            return Response.status(404, "no such service: " + request.host + request.path);
        }
        try {
            return best.handler.handle(request);
        } catch (Exception e) {
            return Response.status(500, String.valueOf(e));
        }
    }

    private static void write(OutputStream out, Response response) throws IOException {
        // Every status other than 200 carries the reason phrase "Status" rather than its standard
        // one, so 404 goes out as "404 Status" instead of "404 Not Found".
        String head = "HTTP/1.1 " + response.status + " " + (response.status == 200 ? "OK" : "Status") + "\r\n"
                + "Content-Type: " + response.contentType + "\r\n"
                + "Content-Length: " + response.body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(response.body);
        out.flush();
    }

    private static void parseParams(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    readHeaders(in);
                    return body.toByteArray();
                }
                body.write(readFully(in, n));
                readLine(in);
            }
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : readFully(in, Integer.parseInt(length));
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(data, off, n - off);
            if (r < 0) {
                throw new IOException("body cut short");
            }
            off += r;
        }
        return data;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
