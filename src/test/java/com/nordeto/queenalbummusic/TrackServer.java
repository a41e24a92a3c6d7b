/*
 * Binds a JDK HttpServer to a free loopback port and sends every path to one handler, which runs
 * on the server's own thread. url() builds request addresses from the port the system assigned.
 * close() stops the server without waiting.
 */
package com.nordeto.queenalbummusic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The tests' track server on loopback. It serves the files of stubs/tracks as audio/wav, any .html
 * name as a text/html page, and slow.wav in two halves a second apart; anything else is a 404.
 */
final class TrackServer implements AutoCloseable {
    private final HttpServer server;

    TrackServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void answer(HttpExchange exchange) throws IOException {
        // Drops the leading slash; the file is then looked up under stubs/tracks, relative to the
        // working directory.
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File("stubs/tracks", name);
        boolean page = name.endsWith(".html");
        boolean slow = name.equals("slow.wav");
        if (!page && !slow && !file.isFile()) {
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // slow.wav is 40000 zero bytes, so it needs no file.
        byte[] body = page ? "<html></html>".getBytes() : slow ? new byte[40000] : Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/wav");
        // The full length is sent before any bytes, so the client knows the size while the second
        // half is still held back.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Flushing the first half delivers it before slow.wav's one-second pause.
            out.write(body, 0, body.length / 2);
            out.flush();
            if (slow) {
                Thread.sleep(1000);
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
        } catch (IOException | InterruptedException e) {
            // The client went away: it cancelled the download.
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
