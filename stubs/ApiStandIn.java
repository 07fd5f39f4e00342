/*
 * Stand-in for the remote API, for trying the client on this machine; it is not the real server.
 * It answers the three calls of ApiClient: POST /records, GET /game-price and POST /verify-access,
 * each only with the bearer token it was started with.
 *
 * Start it after building the client, whose jar carries Gson:
 *   java -cp target/god-player-api.jar stubs/ApiStandIn.java <port> <token> <password> <price>
 */

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class ApiStandIn {
    private static final Gson gson = new Gson();
    private static final Map<Integer, JsonObject> records = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String token = args[1];
        String password = args[2];
        String price = args[3];

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "{\"error\": \"unauthorized\"}");
            } else if (call.equals("POST /records")) {
                synchronized (records) {
                    for (JsonElement element : read(exchange, JsonElement.class).getAsJsonArray()) {
                        JsonObject record = element.getAsJsonObject();
                        records.put(record.get("id").getAsInt(), record);
                        System.out.println("record id=" + record.get("id") + " game_name=" + record.get("game_name")
                                + " player_count=" + record.get("player_count") + " play_value=" + record.get("play_value"));
                    }
                    System.out.println("ids held: " + records.size());
                }
                answer(exchange, 200, "{\"received\": true}");
            } else if (call.equals("GET /game-price")) {
                answer(exchange, 200, "{\"price\": \"" + price + "\"}");
            } else if (call.equals("POST /verify-access")) {
                JsonObject body = read(exchange, JsonObject.class);
                System.out.println("verify-access action=" + body.get("action"));
                answer(exchange, 200, "{\"access\": " + password.equals(body.get("password").getAsString()) + "}");
            } else {
                answer(exchange, 404, "{\"error\": \"not found\"}");
            }
        });
        server.start();
        System.out.println("API stand-in on http://localhost:" + port);
    }

    private static <T> T read(HttpExchange exchange, Class<T> type) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, type);
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
