/*
 * Drives SettingsDialog as a user would: it fills its private db and token fields through
 * reflection, then clicks Aceptar, which closes the dialog and opens the main window. After two
 * saves, DatabaseSetting must hold only the second values, and a blank token must count as no
 * setting at all.
 */
package com.velsaria.api;

import static org.junit.jupiter.api.Assertions.*;

import com.velsaria.models.Setting;

import java.nio.file.Path;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsDialogTest {

    @TempDir
    Path home;

    @AfterEach
    void closeWindows() throws Exception {
        Ui.closeAll();
    }

    @Test
    void aceptarSavesTheSettingThenUpdatesItAndOpensTheMainWindow() throws Exception {
        // No config.properties is written; the settings go to a store under the temporary home.
        TestApi.useHome(home, null);
        save("/games/one.db", "token-1");
        save("/games/two.db", "token-2");

        DatabaseSetting settings = new DatabaseSetting();
        // getFirstSetting gives the second save's values, and getSetting finds nothing under the
        // next id, so the second Aceptar did not add a new row there.
        Setting first = settings.getFirstSetting();
        assertEquals("/games/two.db", first.getDb_location());
        assertEquals("token-2", first.getToken());
        // The dialog is given no play value here, yet "0" is stored.
        assertEquals("0", first.getPlay_value());
        assertNull(settings.getSetting(first.getId() + 1));
        assertTrue(settings.hasSettings());
    }

    @Test
    void aBlankTokenCountsAsNoSettings() throws Exception {
        TestApi.useHome(home, null);
        DatabaseSetting settings = new DatabaseSetting();
        // insertSetting reports success, but hasSettings still says no, because the token is
        // blank.
        assertTrue(settings.insertSetting("/games/one.db", "", "0"));
        assertFalse(settings.hasSettings());
    }

    /** Fills the settings window as a user would, presses Aceptar and closes the main window it opens. */
    private static void save(String dbLocation, String token) throws Exception {
        // A one-element array lets the lambda on the event thread hand the dialog back to the test
        // thread.
        SettingsDialog[] dialog = new SettingsDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new SettingsDialog();
            // setVisible must return here, so the dialog cannot be modal; a modal one would block
            // invokeAndWait.
            dialog[0].setVisible(true);
        });
        JTextField dbField = field(dialog[0], "txtDbName");
        JTextField tokenField = field(dialog[0], "txtToken");
        SwingUtilities.invokeAndWait(() -> {
            dbField.setText(dbLocation);
            tokenField.setText(token);
            dialog[0].cmdAceptar.doClick();
        });
        // Aceptar must have disposed the dialog. The main window it opens is disposed too, so
        // Ui.showing in the next save cannot return this old one.
        assertFalse(dialog[0].isDisplayable());
        Frontend frontend = Ui.showing(Frontend.class);
        SwingUtilities.invokeAndWait(frontend::dispose);
    }

    private static JTextField field(SettingsDialog dialog, String name) throws ReflectiveOperationException {
        // txtDbName and txtToken are private fields, so reflection reaches them.
        java.lang.reflect.Field field = SettingsDialog.class.getDeclaredField(name);
        field.setAccessible(true);
        return (JTextField) field.get(dialog);
    }
}
