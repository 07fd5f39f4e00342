/*
 * Builds paths under the user's home directory for a SQLite database and a properties file, reads
 * that file, and uses its "api.url" entry with a token to create an ApiClient. Failures come back
 * as null rather than as exceptions. loadProperties returns null on an IOException, getApiUrl
 * passes that on, and createApiClient returns null whenever the URL or the token is missing.
 */
package com.velsaria.api;

import com.velsaria.models.Setting;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Common {

    private static final String CONFIG_DIR = "/god_player_api";
    private static final String CONFIG_FILE = CONFIG_DIR + "/config.properties";

    /**
     * The URL is built by plain concatenation; for example, a home of "/home/a" gives
     * "jdbc:sqlite:/home/a/god_player_api/api.db".
     */
    public static String getSQLiteUrl() {
        try {
            String userHome = System.getProperty("user.home");
            String configPath = userHome + CONFIG_DIR;
            return "jdbc:sqlite:" + configPath + "/api.db";
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return null;
    }

    public static String getConfigPath() {
        String userHome = System.getProperty("user.home");
        return userHome + CONFIG_FILE;
    }

    public static Properties loadProperties() {
        Properties props = new Properties();
        // The stream is closed by try-with-resources, and a missing file surfaces as an
        // IOException, so the method returns null.
        try (FileInputStream input = new FileInputStream(getConfigPath())) {
            props.load(input);
            return props;
        } catch (IOException e) {
            System.err.println("Error loading properties: " + e.getMessage());
            return null;
        }
    }

    /**
     * The file is read again on every call, so edits to it take effect without a restart.
     */
    public static String getApiUrl() {
        Properties props = loadProperties();
        if (props != null) {
            return props.getProperty("api.url");
        }
        return null;
    }

    /**
     * Create ApiClient with configured API URL
     * @param token Authentication token
     * @return ApiClient instance or null if configuration failed
     */
    public static ApiClient createApiClient(String token) {
        String apiUrl = getApiUrl();
        // Only null is rejected here; an empty URL or token still produces a client.
        if (apiUrl != null && token != null) {
            return new ApiClient(apiUrl, token);
        }
        return null;
    }

    /**
     * Create ApiClient from Setting object
     * @param setting Setting object containing token
     * @return ApiClient instance or null if configuration failed
     */
    public static ApiClient createApiClient(Setting setting) {
        // A Setting whose token is null still ends in null through the token overload.
        if (setting != null) {
            return createApiClient(setting.getToken());
        }
        return null;
    }

}
