package com.velsaria.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on localhost that answers the three API calls for the tests, and the home folder
 * whose config.properties points the client at it.
 */
class TestApi implements AutoCloseable {
    static final String TOKEN = "test-token";
    static final String PASSWORD = "right";

    final List<String> posts = new CopyOnWriteArrayList<>();
    volatile int recordsStatus = 200;
    private final HttpServer server;

    TestApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            int status = 200;
            String answer = "{}";
            if (!("Bearer " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (call.equals("POST /records")) {
                posts.add(body);
                status = recordsStatus;
            } else if (call.equals("GET /game-price")) {
                // Late, as from a remote server, so a sync tick that does not wait for it shows.
                sleep(300);
                answer = "{\"price\": \"1,500\"}";
            } else if (call.equals("POST /verify-access")) {
                String password = new Gson().fromJson(body, JsonObject.class).get("password").getAsString();
                answer = "{\"access\": " + password.equals(PASSWORD) + "}";
            } else {
                status = 404;
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * Points user.home at the folder and makes god_player_api there, with a config.properties
     * that names apiUrl unless it is null.
     */
    static void useHome(Path home, String apiUrl) throws IOException {
        System.setProperty("user.home", home.toString());
        Files.createDirectories(home.resolve("god_player_api"));
        if (apiUrl != null) {
            Files.writeString(home.resolve("god_player_api/config.properties"), "api.url=" + apiUrl + "\n");
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
