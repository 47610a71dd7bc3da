package com.gardalix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the app's price API and its icon host, which cannot be reached here: serves the
 * files of one folder on 127.0.0.1. "static_json" in that folder is the feed that
 * PriceAlertWorker reads at <apiBaseUrl>/static_json (a bare array [{"symbol":"BTC","price":50000}]
 * or {"data":[...]}); other files are the widgets' icons. Each request reads its file again, so a
 * changed file gives new prices.
 *
 * Run: java stubs/com/gardalix/stubs/PriceFeedServer.java FOLDER [PORT] (0, the default, picks a
 * free port; the base URL is printed).
 */
public final class PriceFeedServer implements AutoCloseable {
    private final HttpServer server;

    public PriceFeedServer(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String type = file.getFileName().toString().equals("static_json") ? "application/json" : Files.probeContentType(file);
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PriceFeedServer server = new PriceFeedServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Serving " + args[0] + " at " + server.baseUrl());
    }
}
