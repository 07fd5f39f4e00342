/*
 * Reads unsent rows from the account table of a JDBC database and turns them into a JSON array for
 * the API, then flags those rows as sent once the caller reports a successful upload.
 * getLastRecordsFromAccountAsJson and markRecordsAsSent work as a pair on the same JSON string,
 * because the ids in it select the rows to flag. Every call opens and closes its own connection
 * from the stored URL and credentials.
 */
package com.velsaria.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class GodPlayerDatabase {
    private final String dbUrl;
    private final String dbUser;
    private final String dbPassword;
    private final Gson gson; // JSON Helper
	private String playValue; // Valor incluido como play_value en cada registro

	// Constructor
    public GodPlayerDatabase(String dbUrl, String dbUser, String dbPassword) {
        this.dbUrl = dbUrl;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        this.gson = new Gson();
        // Records carry "0" as play_value until setPlayValue is called.
        this.playValue = "0"; // Valor por defecto
    }

    // Método para establecer el play_value
    public void setPlayValue(String playValue) {
        this.playValue = playValue;
        System.out.println("🔧 GodPlayerDatabase.setPlayValue() called with: " + playValue);
    }
	
/**
 * Returns at most 10 unsent rows, lowest id first, as a JSON array; an empty or failed query gives
 * [].
 */
public String getLastRecordsFromAccountAsJson() {
    List<JsonObject> records = new ArrayList<>();

    // Verify and create the "sent" column if it doesn't exist
    ensureSentColumnExists();
    
    // Debug log to confirm play_value is being used
    System.out.println("📊 Using play_value in JSON: " + playValue);

    // Query to filter records that have not been sent
    String query = "SELECT * FROM account WHERE (sent IS NULL OR sent = 0) ORDER BY id ASC LIMIT 10;";

    try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
         Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery(query)) {

        while (rs.next()) {
            JsonObject record = new JsonObject();

			// Include 'id' in JSON
            record.addProperty("id", rs.getInt("id"));

            // Add other fields
            record.addProperty("pay_time", rs.getString("pay_time"));

            // Process the BLOB and split the text by "|"
            byte[] rawData = rs.getBytes("data");
            String processedData = DataProcessor.processData(rawData); // Binary processing
            // Splits the processed blob text on |; for example, Chess|4 gives game_name Chess and
            // player_count 4, and text without | gives player_count 0.
            String[] parts = processedData.split("\\|"); // Split by "|"

            // Map the parts to JSON fields
            record.addProperty("game_name", parts.length > 0 ? parts[0] : ""); // Game name
            record.addProperty("player_count", parts.length > 1 ? Integer.parseInt(parts[1]) : 0); // Player count
			record.addProperty("play_value", playValue); // Use dynamic play_value

            // Add the JSON object to the list
            records.add(record);
        }

    } catch (Exception e) {
        // A failure mid-loop, such as a non-numeric player count, stops reading, and the rows
        // gathered so far are still returned.
        e.printStackTrace();
    }

    JsonArray jsonArray = gson.toJsonTree(records).getAsJsonArray();
    return gson.toJson(jsonArray);
}

// Method to verify and create the "sent" column if it doesn't exist
    private void ensureSentColumnExists() {
        // Runs on every read; once the column exists the ALTER fails and the exception is ignored,
        // so only the first call has an effect.
        String alterQuery = "ALTER TABLE account ADD COLUMN sent INTEGER DEFAULT 0;";
        try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
             Statement stmt = conn.createStatement()) {
            stmt.execute(alterQuery);
            // Si la ejecución fue exitosa, la columna se añadió
        } catch (Exception e) {
            // Ignora el error si la columna ya existe
        }
    }

	
	public void markRecordsAsSent(String jsonData) {
    try {
        // Deserialize the JSON to extract the IDs
        JsonArray jsonArray = gson.fromJson(jsonData, JsonArray.class);
        List<Integer> ids = new ArrayList<>();

        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject obj = jsonArray.get(i).getAsJsonObject();
            // Each element must be an object with an id; otherwise the exception is caught below
            // and nothing is marked.
            ids.add(obj.get("id").getAsInt());
        }

        if (!ids.isEmpty()) {
            // Create the UPDATE query to mark the records as sent
            String idList = String.join(",", ids.stream().map(String::valueOf).toArray(String[]::new));
            // For example, ids 3, 7 and 9 give UPDATE account SET sent = 1 WHERE id IN (3,7,9); an
            // empty array skips the update.
            String updateQuery = "UPDATE account SET sent = 1 WHERE id IN (" + idList + ");";

            try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
                 Statement stmt = conn.createStatement()) {
                stmt.executeUpdate(updateQuery);
                String message = "Marked " + ids.size() + " records as sent.";
                System.out.println("✅ MARKED AS SENT: " + message + " [" + new java.util.Date() + "]"); // Console log
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
}
	
}
