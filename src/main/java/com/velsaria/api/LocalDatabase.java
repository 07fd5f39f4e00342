/*
 * Keeps a local SQLite copy of account rows (id, pay time, game name, player count, play value)
 * and moves them in and out as JSON array strings. The constructor resolves the URL and brings the
 * schema up to date, so every later method can assume the table and its columns exist. Each public
 * method opens its own connection for one statement and closes it, so no connection state is
 * shared between calls. Failures are logged through Frontend.logMessage or printed rather than
 * thrown, so callers get an empty or zero result instead of an exception.
 */
package com.velsaria.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalDatabase {

    /**
     * JDBC URL from Common.getSQLiteUrl; createTableAccount connects with it plus dbUser and
     * dbPassword, while the other methods pass only the URL.
     */
    private String dbUrl;
    private final String dbUser;
    private final String dbPassword;

    private final Gson gson = new Gson();

    public LocalDatabase(String dbUser, String dbPassword) {
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        // Order matters: the table must exist before the two ALTER steps, which add play_value and
        // player_count to a table that lacks them.
        this.dbUrl = Common.getSQLiteUrl();
        createTableAccount();
        ensurePlayValueColumnExists();
        ensurePlayerCountColumnExists(); // In case it doesn't exist
    }

    private void ensurePlayerCountColumnExists() {
        // SQLite rejects ADD COLUMN for a column that already exists, so on a current table this
        // fails every time and the empty catch turns it into a no-op; any other failure is
        // swallowed as well.
        String alterQuery = "ALTER TABLE account ADD COLUMN player_count INTEGER DEFAULT 0;";
        try (Connection conn = DriverManager.getConnection(dbUrl);
            Statement stmt = conn.createStatement()) {
            stmt.execute(alterQuery);
        } catch (Exception e) {
            // Column probably already exists, ignore
        }
    }

    private void ensurePlayValueColumnExists() {
    // Same pattern as player_count: it only succeeds when play_value is missing, and existing rows
    // then read '0'.
    String alterQuery = "ALTER TABLE account ADD COLUMN play_value TEXT DEFAULT '0';";
    try (Connection conn = DriverManager.getConnection(dbUrl);
         Statement stmt = conn.createStatement()) {
        stmt.execute(alterQuery);
    } catch (Exception e) {
        // Column probably already exists, ignore
    }
    }

    private void createTableAccount() {
    // IF NOT EXISTS lets this run on every start without touching existing rows; an error is only
    // logged and the constructor goes on.
    String query = "CREATE TABLE IF NOT EXISTS account (" +
            "id INTEGER PRIMARY KEY, " +
            "pay_time TEXT, " +
            "game_name TEXT, " +
            "play_value TEXT, " +
            "player_count INTEGER DEFAULT 0)";
        
    try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
    Statement stmt = conn.createStatement()) {
    stmt.execute(query);
    Frontend.logMessage("Table 'account' created successfully!");
    } catch (SQLException e) {
    Frontend.logMessage("Error creating table 'account': " + e.getMessage());
    }
    }

    public String getRecordsFromAccountAsJson() {
        // Returns at most 50 rows, through the overload below.
        return getRecordsFromAccountAsJson(50);
    }

    public String getRecordsFromAccountAsJson(int limit) {
    List<JsonObject> records = new ArrayList<>();
    // There is no ORDER BY, so SQLite decides which rows fill the limit; with 120 rows and limit
    // 50 the array holds 50 objects.
    String query = "SELECT * FROM account LIMIT " + limit;

    try (
        Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(query)
    ) {
        // Each row becomes one object with the five columns; a NULL integer column reads as 0
        // through getInt.
        while (rs.next()) {
            JsonObject record = new JsonObject();
            record.addProperty("id", rs.getInt("id"));
            record.addProperty("pay_time", rs.getString("pay_time"));
            record.addProperty("game_name", rs.getString("game_name"));
            record.addProperty("player_count", rs.getInt("player_count"));
            record.addProperty("play_value", rs.getString("play_value"));

            records.add(record);
        }
    } catch (Exception e) {
        // After a failure mid-read, the rows already collected are still returned; with none, the
        // result is "[]".
        e.printStackTrace();
    }

    JsonArray jsonArray = gson.toJsonTree(records).getAsJsonArray();
    return gson.toJson(jsonArray);
    }

    /**
     * Expects an array of objects with a numeric id, e.g. [{"id":3},{"id":7}] becomes DELETE FROM
     * account WHERE id IN (3,7). All ids are parsed before any SQL runs, so a malformed element
     * deletes nothing, and an empty array skips the query.
     */
    public void deleteRecordsByIds(String jsonData) {
    try {
        JsonArray jsonArray = gson.fromJson(jsonData, JsonArray.class);
        List<Integer> ids = new ArrayList<>();

        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject obj = jsonArray.get(i).getAsJsonObject();
            ids.add(obj.get("id").getAsInt());
        }

        if (!ids.isEmpty()) {
            String idList = String.join(",", ids.stream().map(String::valueOf).toArray(String[]::new));
            String deleteQuery = "DELETE FROM account WHERE id IN (" + idList + ");";

            try (Connection conn = DriverManager.getConnection(dbUrl);
                 Statement stmt = conn.createStatement()) {

                // The logged count is the rows actually removed, so ids not present locally are
                // not counted.
                int deleted = stmt.executeUpdate(deleteQuery);
                String message = "Deleted " + deleted + " records from local DB.";
                Frontend.logMessage(message);
                System.out.println("\ud83d\udfe2 LOCAL CLEANUP: " + message + " [" + new Date() + "]");

            } catch (SQLException e) {
                Frontend.logMessage("Error deleting records: " + e.getMessage());
            }
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
    }

    /**
     * id, pay_time and game_name are required; if a record lacks one, the exception leaves the
     * loop before executeBatch, so nothing from that call is written.
     */
    public void insertRecordsFromJson(String jsonData) {
    // OR IGNORE skips a record whose id already exists, leaving the stored row unchanged rather
    // than updating it.
    String query = "INSERT OR IGNORE INTO account (id, pay_time, game_name, player_count, play_value) VALUES (?, ?, ?, ?, ?)";
    try (Connection conn = DriverManager.getConnection(dbUrl);
    PreparedStatement pstmt = conn.prepareStatement(query)) {

        JsonArray jsonArray = gson.fromJson(jsonData, JsonArray.class);
        int insertedCount = 0;

        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject record = jsonArray.get(i).getAsJsonObject();
            int id = record.get("id").getAsInt();
            String payTime = record.get("pay_time").getAsString();
            String gameName = record.get("game_name").getAsString();

            // Absent fields default to player_count 1 and play_value "0"; the column default of 0
            // only applies to inserts that omit the column.
            int playerCount = record.has("player_count") ? record.get("player_count").getAsInt() : 1;
            String playValue = record.has("play_value") ? record.get("play_value").getAsString() : "0";

            pstmt.setInt(1, id);
            pstmt.setString(2, payTime);
            pstmt.setString(3, gameName);
            pstmt.setInt(4, playerCount);
            pstmt.setString(5, playValue);

            pstmt.addBatch();
            // Counts every queued record, including ones OR IGNORE skips, so the logged number can
            // exceed the rows added.
            insertedCount++;
        }

        pstmt.executeBatch();
        String message = "Records inserted/updated in local DB: " + insertedCount;
        Frontend.logMessage(message);
        System.out.println("\ud83d\udd34 LOCAL BACKUP: " + message + " [" + new Date() + "]");

    } catch (SQLException e) {
        Frontend.logMessage("Database error: " + e.getMessage());
    } catch (Exception e) {
        e.printStackTrace();
    }
    }

    public void truncateLocalDatabase() {
        // Removes every row but keeps the table and its columns.
        String query = "DELETE FROM account;";
        try (Connection conn = DriverManager.getConnection(dbUrl);
            Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(query);
            Frontend.logMessage("Local database truncated successfully!");
        } catch (SQLException e) {
            Frontend.logMessage("Database error: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getLocalRecordCount() {
        String query = "SELECT COUNT(*) as count FROM account";
        try (Connection conn = DriverManager.getConnection(dbUrl);
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            if (rs.next()) {
                return rs.getInt("count");
            }
        } catch (SQLException e) {
            Frontend.logMessage("Error counting records: " + e.getMessage());
        }
        // Reached on an empty result or a SQL error, so 0 does not tell an empty table from a
        // failed count.
        return 0;
    }
}
