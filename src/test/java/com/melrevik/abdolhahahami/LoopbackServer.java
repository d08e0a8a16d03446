/*
 * Runs a JDK HttpServer on the loopback interface for one test. The constructor binds and starts
 * it, serve registers a fixed response for a path, url builds addresses with the bound port, and
 * close stops it.
 */
package com.melrevik.abdolhahahami;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A test's own HTTP server on 127.0.0.1: each path answers with a fixed body and content type.
 */
final class LoopbackServer implements AutoCloseable {

    private final HttpServer server;

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, which url later reads back; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    LoopbackServer serve(String path, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
