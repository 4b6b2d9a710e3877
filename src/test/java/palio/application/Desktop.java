package palio.application;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** The designer's desktop as a user sees it under Xvfb: a temporary Home, windows, their buttons and labels. */
public class Desktop {

    /** Sets a new temporary Home folder, as the designer's start does, and returns it. */
    public static File home() throws Exception {
        File dir = Files.createTempDirectory("home").toFile();
        Home.setHomeDirectory(dir);
        return dir;
    }

    /**
     * Runs the call on the event thread and waits for it. Any Exception it throws is rethrown in
     * the caller. This must not be called from the event thread itself, because invokeAndWait
     * refuses that.
     */
    public static <T> T edt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    public static void edt(Runnable run) throws Exception {
        SwingUtilities.invokeAndWait(run);
    }

    /** Waits up to five seconds for a showing window that the predicate accepts. */
    public static <W extends Window> W await(Class<W> type, Predicate<W> which) throws Exception {
        // 100 tries of 50 ms make the five seconds.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                // getWindows also lists hidden and disposed windows, so only showing ones count.
                if (type.isInstance(window) && window.isShowing() && which.test(type.cast(window))) {
                    return type.cast(window);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** The modal dialog that shows the given text in one of its labels. */
    public static JDialog dialog(String text) throws Exception {
        // Label text must match exactly. Any showing JDialog qualifies.
        return await(JDialog.class, d -> find(d, JLabel.class, l -> text.equals(l.getText())) != null);
    }

    public static AbstractButton button(Container in, String text) {
        AbstractButton button = find(in, AbstractButton.class, b -> text.equals(b.getText()));
        if (button == null) {
            throw new AssertionError("no button " + text);
        }
        return button;
    }

    /**
     * Searches depth-first and returns the first match in component order. The container itself is
     * never tested, and null means no match.
     */
    public static <C extends Component> C find(Container in, Class<C> type, Predicate<C> which) {
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && which.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                C found = find((Container) c, type, which);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the button on the event thread, without waiting for what it opens. */
    public static void click(AbstractButton button) {
        // invokeLater is used because a click that opens a modal dialog would block invokeAndWait
        // until the dialog closes, so the test could not reach it.
        SwingUtilities.invokeLater(button::doClick);
    }

    public static boolean showing(Class<? extends Window> type) {
        for (Window window : Window.getWindows()) {
            if (type.isInstance(window) && window.isShowing()) {
                return true;
            }
        }
        return false;
    }
}
