// Stand-in backend server: the game backend's HTTP API, served in-process on 127.0.0.1 for tests and the start command.
package com.zeus.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * Routes each request path to its endpoint key through the same asset the client resolves its
 * URLs from, then to the endpoint an area handler registered for that key.
 */
public final class StubServer {
    /** The endpoint table shared with the client (key=/path lines). */
    static final Path API_PATHS = Path.of("src/main/assets/zeus_api_paths");

    /** One handler per area; a new area adds its class here. */
    private static final List<Supplier<StubHandler>> HANDLERS = List.of(
            SessionHandler::new,
            PayHandler::new,
            SettingsHandler::new,
            AdHandler::new,
            PhoneHandler::new,
            RealNameHandler::new,
            AccountHandler::new,
            DestroyHandler::new);

    private final StubState state = new StubState();
    private final Map<String, String> keysByPath = new HashMap<>();
    private final Map<String, StubHandler.UserEndpoint> endpoints = new HashMap<>();
    private final Map<String, StubHandler.Endpoint> prefixes = new LinkedHashMap<>();
    private final Map<Class<?>, StubHandler> handlers = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "stub-server");
        thread.setDaemon(true);
        return thread;
    });

    private StubServer() throws IOException {
        for (String line : Files.readAllLines(API_PATHS, StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                keysByPath.put(line.substring(eq + 1).trim(), line.substring(0, eq).trim());
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(executor);
        for (Supplier<StubHandler> factory : HANDLERS) {
            StubHandler handler = factory.get();
            handler.register(this);
            handlers.put(handler.getClass(), handler);
        }
    }

    /** Starts a server on a free port of the loopback interface. */
    public static StubServer start() {
        try {
            StubServer server = new StubServer();
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** e.g. http://127.0.0.1:41234, the value for the client's API base URL setting. */
    public String baseUrl() {
        InetSocketAddress address = http.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The state, with the test-side calls. */
    public StubState state() {
        return state;
    }

    /** A registered area handler, for that area's own test-side calls. */
    public <T extends StubHandler> T handler(Class<T> type) {
        return type.cast(handlers.get(type));
    }

    // ---- registration, called by the handlers ----

    /** An endpoint open to any caller. */
    public void on(String key, StubHandler.Endpoint endpoint) {
        endpoints.put(key, (request, user) -> endpoint.handle(request));
    }

    /** An endpoint for a signed-in user: without a live token in the token header it answers 401. */
    public void onUser(String key, StubHandler.UserEndpoint endpoint) {
        endpoints.put(key, (request, user) -> user == null
                ? StubReply.status(401, "Token Expired") : endpoint.handle(request, user));
    }

    /** A page outside the endpoint table, served for every path under the prefix. */
    public void onPrefix(String prefix, StubHandler.Endpoint endpoint) {
        prefixes.put(prefix, endpoint);
    }

    private void serve(HttpExchange exchange) throws IOException {
        StubReply reply;
        try {
            StubRequest request = new StubRequest(exchange);
            synchronized (state) {
                reply = dispatch(request);
            }
        } catch (RuntimeException e) {
            reply = StubReply.status(500, String.valueOf(e));
        }
        send(exchange, reply);
    }

    /** Writes a reply to an exchange, of this server or of another one (the deletion agreement page). */
    static void send(HttpExchange exchange, StubReply reply) throws IOException {
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private StubReply dispatch(StubRequest request) {
        String key = keysByPath.get(request.path);
        StubHandler.UserEndpoint endpoint = key == null ? null : endpoints.get(key);
        if (endpoint != null) {
            state.hit(key);
            return endpoint.handle(request, state.userForToken(request.header("token")));
        }
        for (Map.Entry<String, StubHandler.Endpoint> entry : prefixes.entrySet()) {
            if (request.path.startsWith(entry.getKey())) {
                return entry.getValue().handle(request);
            }
        }
        return StubReply.status(404, key == null ? "no such path" : "no endpoint for " + key);
    }
}
