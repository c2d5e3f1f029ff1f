package com.soltalix.iptv.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A small HTTP server on 127.0.0.1 for tests: fixed answers by path, 404 elsewhere, requests logged. */
public class TestServer implements AutoCloseable {
    /**
     * Holds the full request URI with its query, e.g. /api/channels?category_id=4, or the absolute
     * URL when the server acts as a proxy. Handler threads add entries while test threads read
     * them, which the copy-on-write list allows.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // The lookup uses the path alone, so a query string does not change which answer is
            // chosen.
            Object[] answer = answers.get(exchange.getRequestURI().getPath());
            byte[] body = answer == null ? new byte[0] : (byte[]) answer[1];
            // A length of -1 tells HttpServer there is no body, which is used for empty bodies and
            // for 404s; other bodies are sent with their exact length.
            exchange.sendResponseHeaders(answer == null ? 404 : (int) answer[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public TestServer answer(String path, int status, String body) {
        return answer(path, status, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A later answer for the same path replaces the earlier one, even while the server runs.
     */
    public TestServer answer(String path, int status, byte[] body) {
        answers.put(path, new Object[] {status, body});
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the paused main looper, with short real sleeps for worker threads, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 100 ms looper time plus 20 ms real sleep, about 4 s of real
        // waiting, before the last check throws.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }
}
