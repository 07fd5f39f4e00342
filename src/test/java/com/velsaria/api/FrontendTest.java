/*
 * Runs the whole program, as Main.main starts it, against a TestApi server in a temporary home.
 * setUp builds a game database with two account rows and stores a setting that points at it. The
 * tests then poll that database's sent flag and the program's local store until a condition holds.
 * tearDown reaches the private runApi(false) on the event thread, then disposes every window and
 * stops the server.
 */
package com.velsaria.api;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FrontendTest {

    @TempDir
    Path home;

    private TestApi api;
    private String gameDb;
    private Frontend frontend;

    /** A game database with two unsent sales, and a stored setting that points at it. */
    @BeforeEach
    void setUp() throws Exception {
        // Fixes the default locale so locale-dependent text, such as the option pane's OK button
        // that Ui.pressOk looks for, is the same on every machine.
        Locale.setDefault(Locale.US);
        api = new TestApi();
        // Must come before launch: config.properties is what points the program's client at this
        // server's port.
        TestApi.useHome(home, api.url());
        gameDb = "jdbc:sqlite:" + home.resolve("game.db");
        try (Connection conn = DriverManager.getConnection(gameDb)) {
            // The table has no sent column; sent() gives -1 until the program itself adds one.
            conn.createStatement().execute("CREATE TABLE account (id INTEGER PRIMARY KEY, pay_time TEXT, data BLOB)");
            PreparedStatement insert = conn.prepareStatement("INSERT INTO account VALUES (?, ?, ?)");
            insert.setInt(1, 1);
            insert.setString(2, "2026-12-18 10:00:00");
            insert.setBytes(3, blob(3, "Chess"));
            insert.executeUpdate();
            insert.setInt(1, 2);
            insert.setString(2, "2026-12-18 10:05:00");
            insert.setBytes(3, blob(1, "Snake"));
            insert.executeUpdate();
        }
        // The stored play value is "0"; the tick test expects the posted rows to carry the fetched
        // price instead.
        new DatabaseSetting().insertSetting(home.resolve("game.db").toString(), TestApi.TOKEN, "0");
    }

    private static byte[] blob(int players, String name) {
        // The player count goes at byte 18 and the name from byte 23, with byte 22 left zero.
        // name.length() serves as the byte count, which matches for the ASCII names used here.
        byte[] data = new byte[23 + name.length()];
        data[18] = (byte) players;
        System.arraycopy(name.getBytes(), 0, data, 23, name.length());
        return data;
    }

    @AfterEach
    void tearDown() throws Exception {
        // runApi is private, so reflection is needed. It runs with false on the event thread
        // before the windows close and the server stops. frontend stays null in any test that
        // never launched.
        java.lang.reflect.Method runApi = Frontend.class.getDeclaredMethod("runApi", boolean.class);
        runApi.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
            try {
                if (frontend != null) {
                    runApi.invoke(frontend, false);
                }
            } catch (ReflectiveOperationException e) {
                // The Runnable cannot throw checked exceptions; invokeAndWait rethrows this one
                // wrapped in InvocationTargetException, which fails the teardown.
                throw new IllegalStateException(e);
            }
        });
        Ui.closeAll();
        api.close();
    }

    /** Starts the program as its jar does and waits for the main window. */
    private void launch() throws Exception {
        Main.main(new String[0]);
        frontend = Ui.showing(Frontend.class);
    }

    /** The count the query gives, or -1 while its table is not there yet. */
    private static int count(String url, String query) {
        try (Connection conn = DriverManager.getConnection(url);
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            // COUNT(*) always yields one row, so -1 in practice comes from the catch, for example
            // a missing table or column.
            return rs.next() ? rs.getInt(1) : -1;
        } catch (SQLException e) {
            return -1;
        }
    }

    private int sent() {
        return count(gameDb, "SELECT COUNT(*) FROM account WHERE sent = 1");
    }

    private int keptLocally() {
        // Common.getSQLiteUrl names the program's own store, where rows the server refuses wait,
        // as the refused-rows test shows.
        return count(Common.getSQLiteUrl(), "SELECT COUNT(*) FROM account");
    }

    private JButton button(String text) {
        return Ui.find(frontend, JButton.class, button -> text.equals(button.getText()));
    }

    @Test
    void aTickPostsTheRowsWithTheFetchedPriceAndMarksThemSent() throws Exception {
        launch();
        // Polls every 100 ms for up to 10 s until both game rows are flagged sent.
        Ui.await(10, () -> sent() == 2);

        // Both rows travel in a single POST.
        assertEquals(1, api.posts.size());
        JsonArray records = new Gson().fromJson(api.posts.get(0), JsonArray.class);
        JsonObject first = records.get(0).getAsJsonObject();
        assertEquals(2, records.size());
        assertEquals(1, first.get("id").getAsInt());
        assertEquals("Chess", first.get("game_name").getAsString());
        assertEquals(3, first.get("player_count").getAsInt());
        // The stored value was "0" and the server answered "1,500". TestApi sends its price 300 ms
        // late, so this only holds if the tick waits for the price and drops its comma.
        assertEquals("1500", first.get("play_value").getAsString());
        // The label shows the price text, with a dollar sign and padding spaces.
        Ui.await(5, () -> Ui.find(frontend, JLabel.class, label -> label.getText().equals(" Price: $1,500 ")) != null);
    }

    @Test
    void aLineLoggedFromAnotherThreadIsWrittenOnTheEventThread() throws Exception {
        launch();
        List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
        // The listener is added on the event thread and records, for each insert into the log,
        // whether it ran there.
        SwingUtilities.invokeAndWait(() -> Frontend.text_area_log.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { onEventThread.add(SwingUtilities.isEventDispatchThread()); }
            public void removeUpdate(DocumentEvent e) { }
            public void changedUpdate(DocumentEvent e) { }
        }));
        // Called from the test thread, not the event thread.
        Frontend.logMessage("from a worker");
        Ui.await(5, () -> Frontend.text_area_log.getText().endsWith("from a worker\n"));
        // An insert made off the event thread would have added false.
        assertFalse(onEventThread.contains(false));
    }

    @Test
    void refusedRowsWaitInTheLocalStoreUntilTheServerTakesThem() throws Exception {
        // Set before launch so the very first POST is refused.
        api.recordsStatus = 500;
        launch();
        // Both refused rows land in the local store and neither is flagged sent.
        Ui.await(10, () -> keptLocally() == 2);
        assertEquals(0, sent());

        // A later tick must send the kept rows, empty the local store and flag both game rows;
        // this can take several ticks, hence 20 s.
        api.recordsStatus = 200;
        Ui.await(20, () -> keptLocally() == 0 && sent() == 2);
    }

    @Test
    void stopAndCloseGoOnOnlyWithTheRightPassword() throws Exception {
        launch();
        JButton stop = button("Stop");
        JButton start = button("Start");
        Ui.await(5, stop::isEnabled);

        // invokeLater, not invokeAndWait: the click opens a modal password dialog that blocks
        // until the test thread answers it through pressOk.
        SwingUtilities.invokeLater(stop::doClick);
        // A wrong password is typed first. The message pane that follows has no password field, so
        // OK is pressed on it with null.
        Ui.pressOk("wrong");
        Ui.pressOk(null); // Incorrect password!
        assertTrue(stop.isEnabled());

        SwingUtilities.invokeLater(stop::doClick);
        Ui.pressOk(TestApi.PASSWORD);
        Ui.await(5, start::isEnabled);
        assertFalse(stop.isEnabled());

        // Sends the same event as the window's close box, which also asks for the password. The
        // window is disposed only if that password is right.
        SwingUtilities.invokeLater(() -> frontend.dispatchEvent(new WindowEvent(frontend, WindowEvent.WINDOW_CLOSING)));
        Ui.pressOk(TestApi.PASSWORD);
        Ui.await(5, () -> !frontend.isDisplayable());
    }
}
