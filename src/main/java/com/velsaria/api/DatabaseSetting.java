/*
 * Stores rows of a single SQLite table, "setting", which holds db_location, token and play_value,
 * at the URL from Common.getSQLiteUrl. The constructor creates the table if it is absent, so a new
 * instance can be used at once. Each method opens and closes its own connection, so no connection
 * is held between calls. SQL errors are caught and printed. They then become false or null, or for
 * the void methods nothing, so callers of getSetting cannot tell a missing row from a failure.
 */
package com.velsaria.api;

import com.velsaria.models.Setting;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseSetting {
    /**
     * This is set once in the constructor, and every method opens a fresh connection with it.
     */
    private String dbUrl;

    public DatabaseSetting() {
        this.dbUrl = Common.getSQLiteUrl();
        // This must follow the dbUrl assignment, because table creation connects with that URL.
        createTableSetting();
    }

    /**
     * Tạo bảng setting nếu chưa tồn tại
     */
    private void createTableSetting() {
        // IF NOT EXISTS keeps repeated construction harmless, and AUTOINCREMENT lets SQLite assign
        // ids.
        String query = "CREATE TABLE IF NOT EXISTS setting ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "db_location TEXT, "
                + "token TEXT, "
                + "play_value TEXT"
                + ")";

        try (Connection conn = DriverManager.getConnection(dbUrl);
             Statement stmt = conn.createStatement()) {
            stmt.execute(query);
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Thêm mới setting
     *
     * @return true nếu insert thành công
     */
    public Boolean insertSetting(String dbLocation, String token, String playValue) {
        // The id column is left out so SQLite assigns it. The method returns true whenever
        // executeUpdate finishes without an exception.
        String query = "INSERT INTO setting (db_location, token, play_value) VALUES (?, ?, ?)";

        try (Connection conn = DriverManager.getConnection(dbUrl);
             PreparedStatement pstmt = conn.prepareStatement(query)) {

            pstmt.setString(1, dbLocation);
            pstmt.setString(2, token);
            pstmt.setString(3, playValue);

            pstmt.executeUpdate();
            logMessage("Setting inserted successfully.");
            return true;
        } catch (SQLException e) {
            logMessage("Error inserting setting: " + e.getMessage());
            return false;
        }
    }

    /**
     * Cập nhật setting
     */
    public void updateSetting(int id, String dbLocation, String token, String playValue) {
        // All three columns are overwritten, so a caller changing one field must pass the current
        // values of the other two.
        String query = "UPDATE setting SET db_location = ?, token = ?, play_value = ? WHERE id = ?";

        try (Connection conn = DriverManager.getConnection(dbUrl);
             PreparedStatement pstmt = conn.prepareStatement(query)) {

            pstmt.setString(1, dbLocation);
            pstmt.setString(2, token);
            pstmt.setString(3, playValue);
            pstmt.setInt(4, id);

            // The affected-row count is discarded, so an unknown id updates nothing yet still logs
            // success.
            pstmt.executeUpdate();
            logMessage("Setting updated successfully.");
        } catch (SQLException e) {
            logMessage("Error updating setting: " + e.getMessage());
        }
    }

    /**
     * Xóa setting
     */
    public void deleteSetting(int id) {
        // As with update, deleting an id that does not exist still logs success.
        String query = "DELETE FROM setting WHERE id = ?";

        try (Connection conn = DriverManager.getConnection(dbUrl);
             PreparedStatement pstmt = conn.prepareStatement(query)) {

            pstmt.setInt(1, id);
            pstmt.executeUpdate();
            logMessage("Setting deleted successfully.");
        } catch (SQLException e) {
            logMessage("Error deleting setting: " + e.getMessage());
        }
    }

    /**
     * Lấy thông tin setting theo ID
     *
     * @return Setting object nếu tìm thấy, null nếu không
     */
    public Setting getSetting(int id) {
        String query = "SELECT * FROM setting WHERE id = ?";

        try (Connection conn = DriverManager.getConnection(dbUrl);
             PreparedStatement pstmt = conn.prepareStatement(query)) {

            pstmt.setInt(1, id);
            // This ResultSet is closed together with its statement when the try block ends.
            ResultSet rs = pstmt.executeQuery();

            // Because id is the primary key, at most one row can match.
            if (rs.next()) {
                return new Setting(
                        rs.getInt("id"),
                        rs.getString("db_location"),
                        rs.getString("token"),
                        rs.getString("play_value")
                );
            }
        } catch (SQLException e) {
            logMessage("Error retrieving setting: " + e.getMessage());
        }

        // This is reached both when no row matches and after an SQLException.
        return null;
    }

    /**
     * Lấy bản ghi đầu tiên trong bảng setting (nhỏ nhất theo ID)
     *
     * @return Setting object của bản ghi đầu tiên, null nếu không có bản ghi nào
     */
    public Setting getFirstSetting() {
        // Ids are not reused contiguously; with rows 2 and 5 left after deleting 1, row 2 is
        // returned.
        String query = "SELECT * FROM setting ORDER BY id ASC LIMIT 1";

        try (Connection conn = DriverManager.getConnection(dbUrl);
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {

            if (rs.next()) {
                return new Setting(
                        rs.getInt("id"),
                        rs.getString("db_location"),
                        rs.getString("token"),
                        rs.getString("play_value")
                );
            }
        } catch (SQLException e) {
            logMessage("Error retrieving first setting: " + e.getMessage());
        }

        return null;
    }

    /**
     * Ghi log message
     */
    private void logMessage(String message) {
        // print adds no line break, so consecutive messages appear on the same line.
        System.out.print(message);
    }

    /**
     * Kiểm tra xem đã có setting nào trong DB chưa
     * @return true nếu đã có ít nhất 1 setting với token không NULL và không rỗng
     */
    public boolean hasSettings() {
        // Rows with a NULL or empty token are not counted. For example, tokens NULL, '' and 'abc'
        // give a count of 1, so the method returns true.
        String query = "SELECT COUNT(*) AS count FROM setting WHERE token IS NOT NULL AND token != ''";

        try (Connection conn = DriverManager.getConnection(dbUrl);
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {

            if (rs.next()) {
                return rs.getInt("count") > 0;
            }
        } catch (SQLException e) {
            logMessage("Error checking settings: " + e.getMessage());
        }

        // COUNT always yields one row, so only an SQLException reaches this line.
        return false;
    }

}
