/*
 * Drives LocalDatabase under a temporary home: inserting records from JSON, skipping duplicate
 * ids, counting, reading back as JSON with filled-in defaults, and deleting by id.
 */
package com.velsaria.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalDatabaseTest {

    @TempDir
    Path home;

    @Test
    void keepsCountsReadsAndDeletesRecords() throws Exception {
        // No config.properties is written, since nothing here calls the server.
        TestApi.useHome(home, null);
        // LocalDatabase logs into the main window's text area.
        SwingUtilities.invokeAndWait(() -> Frontend.text_area_log = new JTextArea());
        LocalDatabase local = new LocalDatabase("", "");

        local.insertRecordsFromJson("[{\"id\":1,\"pay_time\":\"t1\",\"game_name\":\"Chess\",\"player_count\":3,\"play_value\":\"1500\"},"
                + "{\"id\":2,\"pay_time\":\"t2\",\"game_name\":\"Snake\"}]");
        // An id already kept is skipped, not overwritten.
        local.insertRecordsFromJson("[{\"id\":1,\"pay_time\":\"t9\",\"game_name\":\"Other\"}]");
        assertEquals(2, local.getLocalRecordCount());
        // The second record was inserted without player_count or play_value; it reads back with 1
        // and "0". The argument 50 is well above the two rows kept.
        assertEquals("[{\"id\":1,\"pay_time\":\"t1\",\"game_name\":\"Chess\",\"player_count\":3,\"play_value\":\"1500\"},"
                + "{\"id\":2,\"pay_time\":\"t2\",\"game_name\":\"Snake\",\"player_count\":1,\"play_value\":\"0\"}]",
                local.getRecordsFromAccountAsJson(50));

        // Deletion takes the same JSON array shape as a POST body; only the id of each element is
        // used.
        local.deleteRecordsByIds("[{\"id\":1}]");
        assertEquals(1, local.getLocalRecordCount());
        assertTrue(local.getRecordsFromAccountAsJson(50).startsWith("[{\"id\":2,"));
    }
}
