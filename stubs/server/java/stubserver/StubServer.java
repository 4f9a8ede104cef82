// Local stand-in of the app's server for tests and the start command: not the real server.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in of https://www.market.example for tests and the start command: an HTTPS server on
 * 127.0.0.1:443 that dispatches `/app/api-<name>` to the Route registered under <name> and
 * answers picture paths (/images/...). State lives in Store, seeded from stub-data.json.
 *
 * Tests: StubServer.start() once (idempotent), StubServer.reset() before each test.
 * By hand: java -Dstub.keystore=target/stub-server.p12 -cp ... stubserver.StubServer
 */
public final class StubServer {

    public static final String HOST = "www.market.example";
    public static final int PORT = 443;
    public static final String API_PREFIX = "/app/api-";
    public static final String KEYSTORE_PASSWORD = "changeit";

    /** JVM-wide handle (a Consumer<String> taking "reset"/"stop") of the running server. */
    private static final String CONTROL = "stubserver.control";

    private static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();
    /** Requests are served one at a time, so routes may change the Store freely. */
    private static final Object LOCK = new Object();

    private static HttpsServer server;
    private static ExecutorService executor;
    private static Consumer<String> control;

    static {
        registerRoutes();
    }

    private StubServer() {
    }

    /** Every area registers its endpoints here. */
    private static void registerRoutes() {
        ReferenceRoutes.register();
        CatalogRoutes.register();
        LocationRoutes.register();
        AccountRoutes.register();
        AdEditRoutes.register();
        ProfileRoutes.register();
        MyListRoutes.register();
        AdViewRoutes.register();
        OrderRoutes.register();
        ChatRoutes.register();
        CallRoutes.register();
    }

    /** Registers (or replaces) the endpoint `/app/api-<name>`. */
    public static void route(String name, Route route) {
        ROUTES.put(name, route);
    }

    public static Route route(String name) {
        return ROUTES.get(name);
    }

    // region lifecycle

    /**
     * Starts the server unless it already runs in this JVM (also when another class loader, such
     * as a separate Robolectric sandbox, started it: that instance is kept and serves its own Store).
     */
    public static synchronized void start() {
        if (server != null) return;
        if (System.getProperties().get(CONTROL) != null) return;
        Store.get();
        try {
            SSLContext ssl = sslContext();
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 64);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl) {
                @Override
                public void configure(HttpsParameters params) {
                    params.setSSLParameters(getSSLContext().getDefaultSSLParameters());
                }
            });
            s.createContext("/", new Handler());
            executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
                private final AtomicInteger n = new AtomicInteger();

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "stubserver-" + n.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            });
            s.setExecutor(executor);
            s.start();
            server = s;
            control = new Consumer<String>() {
                @Override
                public void accept(String command) {
                    if ("reset".equals(command)) reset();
                    else if ("stop".equals(command)) stop();
                }
            };
            System.getProperties().put(CONTROL, control);
            RoomServer.start();
            log("stub server listening on https://" + HOST + " (127.0.0.1:" + PORT + ")");
        } catch (BindException e) {
            throw new IllegalStateException("port " + PORT + " on 127.0.0.1 is taken by another process", e);
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start: " + e, e);
        }
    }

    /** Reseeds the whole state (users, ads, sessions, searches...) from the data file. */
    @SuppressWarnings("unchecked")
    public static void reset() {
        synchronized (LOCK) {
            Store.reset();
        }
        RoomServer.reset();
        Object c = System.getProperties().get(CONTROL);
        if (server == null && c instanceof Consumer)
            ((Consumer<String>) c).accept("reset");
    }

    /** Stops the server (the one of this JVM, whichever class loader started it). */
    @SuppressWarnings("unchecked")
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
            System.getProperties().remove(CONTROL, control);
            control = null;
            return;
        }
        Object c = System.getProperties().get(CONTROL);
        if (c instanceof Consumer)
            ((Consumer<String>) c).accept("stop");
    }

    public static void main(String[] args) throws InterruptedException {
        if (System.getProperty("stub.log") == null) System.setProperty("stub.log", "true");
        start();
        new CountDownLatch(1).await();
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stub.keystore", "target/stub-server.p12");
        char[] password = KEYSTORE_PASSWORD.toCharArray();
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("PKCS12", "SUN");
        } catch (NoSuchProviderException e) {
            ks = KeyStore.getInstance("PKCS12");
        }
        InputStream in = new FileInputStream(path);
        try {
            ks.load(in, password);
        } finally {
            in.close();
        }
        // The JDK's own TLS is asked for by name: a test may have put another provider first.
        KeyManagerFactory kmf;
        SSLContext ctx;
        try {
            kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            ctx = SSLContext.getInstance("TLS", "SunJSSE");
        } catch (NoSuchProviderException e) {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            ctx = SSLContext.getInstance("TLS");
        }
        kmf.init(ks, password);
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // endregion

    // region dispatch

    /**
     * Runs one request: finds or opens the session (issuing JSESSIONID when the request has none),
     * then the route or the picture.
     */
    static Response serve(Request request) {
        synchronized (LOCK) {
            Store store = Store.get();
            String sid = request.cookie("JSESSIONID");
            boolean issue = false;
            if (sid == null || sid.isEmpty()) {
                sid = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
                issue = true;
            }
            Session session = store.sessions.get(sid);
            if (session == null) {
                session = new Session(sid);
                store.sessions.put(sid, session);
            }
            request.setSession(session);

            Response response;
            try {
                response = dispatch(store, request);
            } catch (Exception e) {
                e.printStackTrace();
                response = new Response(500, "text/plain; charset=utf-8",
                        ("stub server error: " + e).getBytes(StandardCharsets.UTF_8));
            }
            if (issue)
                response.addCookie("JSESSIONID=" + sid + "; Path=/");
            return response;
        }
    }

    private static Response dispatch(Store store, Request request) throws Exception {
        String path = request.path().replaceAll("/{2,}", "/");
        if (path.startsWith(API_PREFIX)) {
            String name = path.substring(API_PREFIX.length());
            Route route = ROUTES.get(name);
            if (route == null)
                return Response.error("unknown_method").setStatus(404);
            return route.handle(request);
        }
        if (path.startsWith("/images/")) {
            byte[] png = Images.forPath(store, path);
            return png == null ? Response.notFound(path) : Response.png(png);
        }
        return Response.notFound(path);
    }

    private static final class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                URI uri = exchange.getRequestURI();
                Map<String, List<String>> headers = new LinkedHashMap<>();
                Headers h = exchange.getRequestHeaders();
                for (Map.Entry<String, List<String>> e : h.entrySet())
                    headers.put(e.getKey().toLowerCase(Locale.ROOT), new ArrayList<>(e.getValue()));
                byte[] body = readAll(exchange.getRequestBody());

                Request request = new Request(exchange.getRequestMethod(), uri.getRawPath(), uri.getRawQuery(), headers, body);
                Response response = serve(request);
                log(exchange.getRequestMethod() + " " + uri + " -> " + response.getStatus()
                        + " " + response.getBody().length + "b");

                Headers out = exchange.getResponseHeaders();
                if (response.getContentType() != null) out.add("Content-Type", response.getContentType());
                for (String c : response.getSetCookies()) out.add("Set-Cookie", c);
                byte[] bytes = response.getBody();
                boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
                exchange.sendResponseHeaders(response.getStatus(), head || bytes.length == 0 ? -1 : bytes.length);
                if (!head && bytes.length > 0) {
                    OutputStream os = exchange.getResponseBody();
                    os.write(bytes);
                    os.flush();
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                throw e;
            } finally {
                exchange.close();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void log(String line) {
        if (Boolean.getBoolean("stub.log")) System.err.println("[stubserver] " + line);
    }

    // endregion
}
