/*
 * Runs a JDK HttpServer on a free loopback port that answers every path with status 200 and the
 * current reply. It records each request's method and URI, Content-Type and body. The lists are
 * synchronized because the server's handler thread adds to them while tests read them. Tests set
 * reply before triggering a request. PageTest closes the server after each test, and some tests
 * close it early to make requests fail.
 */
package com.fenvedex.facepoker;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The game portal, played on loopback: answers every request with {@link #reply} and keeps what it was sent. */
class Portal implements AutoCloseable {
    private final HttpServer server;
    /**
     * Volatile because the test thread sets it while the handler thread reads it.
     */
    volatile String reply = "";
    /** "METHOD /path?query" of each request, in order. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
    final List<String> contentTypes = Collections.synchronizedList(new ArrayList<>());

    Portal() throws IOException {
        // Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // getFirst gives null when the request has no Content-Type header.
            contentTypes.add(exchange.getRequestHeaders().getFirst("Content-Type"));
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] out = reply.getBytes(UTF_8);
            // -1 sends no body for an empty reply, whereas 0 would mean a chunked body of any
            // length.
            exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        // The path goes after the slash, so url("") is the root with a trailing slash.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
