/*
 * HTTP client for the remote API at the api.url of config.properties. Every request carries the
 * token as a bearer Authorization header. Records and the price never throw: a refused or
 * unreachable server gives false or null, so Frontend keeps the rows locally. Only verifyAccess
 * throws, so the password prompts can tell a server error from a wrong password.
 */
package com.velsaria.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class ApiClient {
    private final String apiUrl;
    private final String token;
    private final HttpClient httpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .build();
    private final Gson gson = new Gson();

    public ApiClient(String apiUrl, String token) {
        this.apiUrl = apiUrl;
        this.token = token;
    }

    /**
     * POSTs the JSON array to /records; true only on a 2xx answer.
     */
    public boolean sendPostRequest(String json) {
        try {
            return isSuccess(send(post("/records", json)));
        } catch (Exception e) {
            System.out.println("❌ POST /records failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * GETs /game-price and returns the raw text after the first ':' of the body, for example
     * {"price": "1,500"} gives  "1,500"}; null when there is no 2xx answer.
     */
    public String getGamePrice() {
        try {
            HttpResponse<String> response = send(request("/game-price").GET());
            if (isSuccess(response)) {
                return response.body().substring(response.body().indexOf(':') + 1);
            }
        } catch (Exception e) {
            System.out.println("❌ GET /game-price failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Asks /verify-access whether the password allows the action; throws when the server cannot
     * be reached or answers with an error status.
     */
    public boolean verifyAccess(String action, String password) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("action", action);
        body.addProperty("password", password);
        HttpResponse<String> response = send(post("/verify-access", gson.toJson(body)));
        if (!isSuccess(response)) {
            throw new IOException("Server answered " + response.statusCode());
        }
        return gson.fromJson(response.body(), JsonObject.class).get("access").getAsBoolean();
    }

    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(apiUrl + path))
                .header("Authorization", "Bearer " + token);
    }

    private HttpRequest.Builder post(String path, String json) {
        return request(path)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json));
    }

    private HttpResponse<String> send(HttpRequest.Builder builder) throws IOException, InterruptedException {
        try {
            return httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        } catch (ConnectException e) {
            // The JDK gives no message here; this one ends up in Frontend's error dialog.
            throw new ConnectException("Cannot reach " + apiUrl);
        }
    }

    private static boolean isSuccess(HttpResponse<String> response) {
        return response.statusCode() / 100 == 2;
    }
}
