package com.talnovia.android.scanner.library.service;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

/**
 * Stand-in for the scanner maker's licence server, which can't be had: it listens on this machine
 * at the address that the app's manifest gives, and refuses every check.
 */
public final class LicenseServer {

    public static HttpServer start(String address) throws IOException {
        URL url = new URL(address);
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);

        server.createContext(url.getPath(), exchange -> {
            byte[] answer = "INVALID\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

}
