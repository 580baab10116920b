/*
 * Serves fixed responses over HTTP on a free loopback port for tests and counts requests; serve
 * registers a path and returns its full URL. A response may stop after its first 1 MiB until the
 * test releases a latch, so a download can be caught midway.
 */
package com.sollania.animemusicostnightcore;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on 127.0.0.1 for the tests. */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    final AtomicInteger requests = new AtomicInteger();

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a response held on its latch not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String serve(String path, String type, int code, byte[] body) {
        return serve(path, type, code, body, null);
    }

    /** Serves body, holding back all but its first 1 MiB until held is released. */
    String serve(String path, String type, int code, byte[] body, CountDownLatch held) {
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", type);
            // The declared length is the whole body, so the client keeps waiting for the held
            // part.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For example, with a latch, a 3 MiB body sends 1048576 bytes now and the
                // remaining 2 MiB after the latch; with no latch everything goes at once.
                int first = held == null ? body.length : Math.min(body.length, 1 << 20);
                out.write(body, 0, first);
                out.flush();
                // After 15 seconds the rest is sent even if the latch was never released.
                if (held != null) held.await(15, TimeUnit.SECONDS);
                out.write(body, first, body.length - first);
            } catch (IOException | InterruptedException e) {
                // the client hung up
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static byte[] bytes(int length) {
        byte[] body = new byte[length];
        // Each byte is i * 31 truncated to 8 bits, so the content is repeatable and varies along
        // the body.
        for (int i = 0; i < length; i++) body[i] = (byte) (i * 31);
        return body;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges still running.
        server.stop(0);
    }
}
