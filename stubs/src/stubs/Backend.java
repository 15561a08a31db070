// Stand-in for the app's HTTPS backend (app./test.parkingservice.example) and the identity
// provider's sign-in page (sso.lotpass.example), written from the client's calls, not from the
// product. Server, start, routing and authentication; the routes live in the *Routes files.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    /** "Now" of every rule; tests may set a fixed clock. */
    public static Clock clock = Clock.systemUTC();

    /** Tests: every answer breaks off after its headers, as a connection lost mid-answer. */
    public static volatile boolean cutAnswers;

    static final String HOST = "app.parkingservice.example";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Object LOCK = new Object();
    private static final Map<String, Route> ROUTES = new HashMap<>();
    private static HttpsServer server;
    private static volatile State state;

    private Backend() {
    }

    interface Route {
        Object handle(Call call) throws Exception;
    }

    /** A status the client reads, with an optional body. */
    static final class Reply extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String body, contentType;

        Reply(int status) {
            this(status, "", "application/json; charset=utf-8");
        }

        Reply(int status, String body, String contentType) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Reply html(String html) {
            return new Reply(200, html, "text/html; charset=utf-8");
        }
    }

    public static synchronized void start() {
        if (server != null) return;
        if (state == null) reset();
        try {
            // Listens where the hosts file (-Djdk.net.hosts.file) points the app's server name.
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
                Thread thread = new Thread(runnable, "stub-backend");
                thread.setDaemon(true);
                return thread;
            }));
            https.createContext("/", Backend::serve);
            https.start();
            server = https;
            // and the live charging server beside it
            LiveServer.start();
        } catch (Exception e) {
            throw new IllegalStateException("The replacement backend cannot start on " + HOST + ":443", e);
        }
    }

    /** Stops listening, as a backend out of reach; start() serves again. */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    /** Fresh state from the seed, empty outbox. */
    public static void reset() {
        Path seed = Path.of(System.getProperty("stubs.dir", "stubs"), "seed.json");
        State fresh = State.load(seed);
        synchronized (LOCK) {
            state = fresh;
        }
    }

    public static State state() {
        if (state == null) reset();
        return state;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Replacement backend listening on https://" + HOST + " (" + server.getAddress() + ")");
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stubs.keystore", "target/stubs/server.p12");
        char[] password = System.getProperty("stubs.storepass", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    static {
        LoginRoutes.register();
        ConsolidatedData.register();
        PlanningRoutes.register();
        OfficeRoutes.register();
        CanteenRoutes.register();
        ResourceRoutes.register();
        GateRoutes.register();
        AccountRoutes.register();
    }

    static void route(String method, String path, Route route) {
        ROUTES.put(method + " " + path.toLowerCase(Locale.ROOT), route);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange);
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            Route route = host.equalsIgnoreCase(LoginRoutes.SSO_HOST) ? LoginRoutes::signInPage
                    : ROUTES.get(call.method + " " + call.path.toLowerCase(Locale.ROOT));
            if (route == null && call.method.equals("GET") && call.path.toLowerCase(Locale.ROOT).endsWith("/parkingcgu")) {
                route = LoginRoutes::termsPage;
            }
            if (route == null && call.method.equals("GET") && call.path.toLowerCase(Locale.ROOT).startsWith("/map/")) {
                route = LoginRoutes::mapPage;
            }
            if (route == null) throw new Reply(404);
            Object result;
            synchronized (LOCK) {
                result = route.handle(call);
            }
            reply = result instanceof Reply ? (Reply) result
                    : new Reply(200, result == null ? "" : GSON.toJson(result), "application/json; charset=utf-8");
        } catch (Reply r) {
            reply = r;
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500);
        }
        // an error carries a body: the JVM's HttpURLConnection gives no error stream for an empty one, and Volley then loses the status
        String body = reply.body.isEmpty() && reply.status >= 400 ? "{\"status\":" + reply.status + "}" : reply.body;
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        if (cutAnswers) {
            exchange.sendResponseHeaders(reply.status, 0);
            throw new IOException("answer cut off");
        }
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One request: its query, body and headers, and the users it is made by and for. */
    static final class Call {
        final String method, path, body;
        final Map<String, List<String>> query = new HashMap<>();
        private final HttpExchange exchange;
        final State state = Backend.state;
        /** The signed-in user, and the one the call acts for (the same unless onbehalfof names a delegator). */
        State.User caller, user;
        State.Customer customer;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            path = exchange.getRequestURI().getRawPath();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int equals = pair.indexOf('=');
                    String name = equals < 0 ? pair : pair.substring(0, equals);
                    String value = equals < 0 ? "" : pair.substring(equals + 1);
                    query.computeIfAbsent(decode(name).toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(decode(value));
                }
            }
        }

        private static String decode(String text) {
            try {
                return URLDecoder.decode(text, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return text;
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String q(String name) {
            List<String> values = query.get(name.toLowerCase(Locale.ROOT));
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> qs(String name) {
            return query.getOrDefault(name.toLowerCase(Locale.ROOT), List.of());
        }

        boolean flag(String name) {
            return "true".equalsIgnoreCase(q(name));
        }

        <T> T body(Type type) {
            T parsed = body.isBlank() ? null : GSON.fromJson(body, type);
            if (parsed == null) throw new Reply(400);
            return parsed;
        }

        /** Checks email, token and customer, the account's state, and onbehalfof. */
        State.User auth() {
            return auth(false);
        }

        State.User auth(boolean expiredAllowed) {
            String email = header("email"), token = header("token"), customerName = header("customer");
            State.User found = email == null || customerName == null ? null : state.user(customerName, email);
            if (found == null || token == null || !token.equalsIgnoreCase(found.passwordHash)) throw new Reply(401);
            switch (found.status) {
                case "locked": throw new Reply(403);
                case "disabled": throw new Reply(406);
                case "pending": throw new Reply(412);
                case "expired": if (!expiredAllowed) throw new Reply(417); break;
                default: break;
            }
            caller = found;
            user = found;
            customer = state.customer(found.customer);
            String onBehalfOf = header("onbehalfof");
            if (onBehalfOf != null && !onBehalfOf.isBlank() && !onBehalfOf.equalsIgnoreCase(found.email)) {
                State.User delegator = state.user(found.customer, onBehalfOf.trim());
                if (delegator == null || found.delegations.stream().noneMatch(d -> d.equalsIgnoreCase(delegator.email))) {
                    throw new Reply(403);
                }
                user = delegator;
            }
            return user;
        }
    }

    /** An ordered JSON object: m("a", 1, "b", 2). Null values are left out of the answer. */
    static Map<String, Object> m(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static State.Mail mail(String to, String kind, String subject, String body) {
        State.Mail mail = new State.Mail();
        mail.to = to;
        mail.kind = kind;
        mail.subject = subject;
        mail.body = body;
        mail.at = clock.instant();
        state.outbox.add(mail);
        return mail;
    }
}
