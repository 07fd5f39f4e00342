/*
 * Lets test threads drive Swing like a user. await polls a condition until a deadline and fails
 * the test otherwise. showing builds on await to wait for a window of a given type. find walks a
 * component tree depth-first. pressOk combines these to answer an option pane on the event thread,
 * and closeAll disposes every window between tests.
 */
package com.velsaria.api;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/** Waits for windows and works their components the way a user would, for the tests. */
class Ui {

    static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
        // 1000L keeps the product in long arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // The condition is checked once more after the deadline, so one met during the last sleep
        // still passes; otherwise the test fails with this message.
        assertTrue(condition.getAsBoolean(), "not reached within " + seconds + " s");
    }

    static <T extends Window> T showing(Class<T> type) throws InterruptedException {
        // Waits up to 5 s, then looks again and takes the first match in Window.getWindows order.
        await(5, () -> find(type) != null);
        return find(type);
    }

    private static <T extends Window> T find(Class<T> type) {
        for (Window window : Window.getWindows()) {
            // getWindows still lists disposed or hidden windows; isShowing skips them.
            if (type.isInstance(window) && window.isShowing()) {
                return type.cast(window);
            }
        }
        return null;
    }

    static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
        for (Component component : container.getComponents()) {
            // A match is checked before its children are searched, so the first hit in component
            // order wins; null means nothing matched anywhere.
            if (type.isInstance(component) && test.test(type.cast(component))) {
                return type.cast(component);
            }
            // Every Swing component is a Container, so this reaches nested panels such as those
            // inside an option pane.
            if (component instanceof Container) {
                T found = find((Container) component, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Disposes every window, as the end of each test that opens some. */
    static void closeAll() throws Exception {
        // Runs on the event thread and disposes every window of the program, not only those a test
        // opened itself.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    /** Answers the open option pane with OK, typing the password first where it asks for one. */
    static void pressOk(String password) throws Exception {
        // Takes the first showing JDialog, waiting up to 5 s for one.
        JDialog dialog = showing(JDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            if (password != null) {
                // Takes the first password field found. It is skipped for null, so a plain message
                // pane without a field can be answered too.
                find(dialog, JPasswordField.class, field -> true).setText(password);
            }
            // Matches the button by its text, which the option pane takes from the current locale.
            find(dialog, JButton.class, button -> "OK".equals(button.getText())).doClick();
        });
    }
}
