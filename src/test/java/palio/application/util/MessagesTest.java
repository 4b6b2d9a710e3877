/*
 * Opens each Messages dialog from a pool thread through ask, finds the dialog on screen by its
 * message text and answers it by clicking a button labeled from the framework's dialogs bundle,
 * then reads the result from the future within 5 s. A second test answers by Escape and by a
 * window-closing event instead. The last checks that an error passed to showErrorMessage lands
 * translated in the log window, and that ErrorTranslator picks the errors bundle entry from the
 * wrapped exception.
 */
package palio.application.util;

import static org.junit.jupiter.api.Assertions.*;
import static palio.application.Desktop.*;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.net.ConnectException;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.PalioException;
import palio.application.log.CommonsLogger;
import palio.application.log.LogFrame;
import palio.application.log.LogViewer;

import torn.omea.framework.errors.OmeaException;

/** Job 2: the framework's message dialogs answer what the user chose; errors go to the log window in the errors bundle's words. */
class MessagesTest {

    /**
     * Labels and expected texts come from these bundles rather than literals, so they follow
     * whatever locale the bundles resolve to.
     */
    static final ResourceBundle dialogs = ResourceBundle.getBundle("torn/text/dialogs");
    static final ResourceBundle errors = ResourceBundle.getBundle("palio/application/text/errors");

    @BeforeAll
    static void start() throws Exception {
        home();
        CommonsLogger.initialize();
    }

    /** Opens a dialog off the event thread, as a background process does, and returns its answer to come. */
    static <T> CompletableFuture<T> ask(Callable<T> dialog) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return dialog.call();
            } catch (Exception e) {
                // Callable may throw checked exceptions, which a Supplier cannot, so they are
                // wrapped; get then reports them as the cause of an ExecutionException.
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    void dialogsReturnWhatWasChosen() throws Exception {
        CompletableFuture<Integer> option = ask(() -> Messages.showOptionDialog(null, "Zapisać zmiany?", JOptionPane.YES_NO_CANCEL_OPTION));
        click(button(dialog("Zapisać zmiany?").getContentPane(), dialogs.getString("cancel")));
        // Cancel in a yes-no-cancel dialog answers 2, JOptionPane.CANCEL_OPTION.
        assertEquals(2, option.get(5, TimeUnit.SECONDS));

        CompletableFuture<Boolean> confirm = ask(() -> Messages.confirm(null, "Usunąć?"));
        click(button(dialog("Usunąć?").getContentPane(), dialogs.getString("yes")));
        assertTrue(confirm.get(5, TimeUnit.SECONDS));

        CompletableFuture<Object> input = ask(() -> Messages.showInputDialog(null, "Który?", "Wybór", new Object[]{"a", "b", "c"}, "b"));
        // Each option is offered as a button, so clicking c returns that option object.
        click(button(dialog("Który?").getContentPane(), "c"));
        assertEquals("c", input.get(5, TimeUnit.SECONDS));

        CompletableFuture<Void> info = ask(() -> {
            Messages.showInfoMessage(null, "Gotowe\ndruga linia");
            return null;
        });
        // The dialog is found by its second line, and its title is the bundle's information text.
        JDialog shown = dialog("druga linia");
        assertEquals(dialogs.getString("information"), shown.getTitle());
        click(button(shown.getContentPane(), dialogs.getString("ok")));
        info.get(5, TimeUnit.SECONDS);
    }

    @Test
    void escapeOrTheCloseButtonClosesADialogAsCancel() throws Exception {
        CompletableFuture<Integer> withCancel = ask(() -> Messages.showOptionDialog(null, "Zamknąć?", "Okno", JOptionPane.YES_NO_CANCEL_OPTION));
        JDialog dialog = dialog("Zamknąć?");
        escape(dialog);
        // Escape answers as Cancel: 2 for the option dialog, null for the input dialog and, below,
        // false for confirm.
        assertEquals(2, withCancel.get(5, TimeUnit.SECONDS));

        CompletableFuture<Object> input = ask(() -> Messages.showInputDialog(null, "Co?", "Wybór", new Object[]{"a"}, "a"));
        escape(dialog("Co?"));
        assertNull(input.get(5, TimeUnit.SECONDS));

        // the window's close button answers as Escape does
        CompletableFuture<Boolean> confirm = ask(() -> Messages.confirm(null, "Usunąć plik?"));
        JDialog closed = dialog("Usunąć plik?");
        SwingUtilities.invokeLater(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
        assertFalse(confirm.get(5, TimeUnit.SECONDS));
    }

    static void escape(JDialog dialog) throws Exception {
        JComponent root = (JComponent) dialog.getContentPane();
        // Runs the action bound to Escape on the content pane on the event thread, passing no
        // event, rather than synthesizing a key press.
        SwingUtilities.invokeLater(() -> root.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)).actionPerformed(null));
    }

    @Test
    void errorsGoToTheLogWindowTranslated() throws Exception {
        Messages.showErrorMessage(new OmeaException(new ConnectException("Connection refused")));
        LogFrame frame = await(LogFrame.class, f -> true);
        LogViewer viewer = find(frame.getContentPane(), LogViewer.class, v -> true);
        TreeNode root = (TreeNode) viewer.getModel().getRoot();
        for (int i = 0; i < 100 && edt(() -> root.getChildCount()) == 0; i++) {
            Thread.sleep(50);
        }
        // The first record's child holds the translation of the wrapped ConnectException.
        assertEquals(errors.getString("ConnectException"), edt(() -> root.getChildAt(0).getChildAt(0).toString()));

        // For an SQLException with this message, the (connection) variant of its key is expected.
        assertEquals(errors.getString("SQLException(connection)"),
                ErrorTranslator.getErrorMessage(new OmeaException(new java.sql.SQLException("Connection lost"))));
        // A PalioException yields its bundle text, a newline, then the cause's message with a
        // period added.
        assertEquals(errors.getString("PalioException") + "\nbrak pliku.",
                ErrorTranslator.getErrorMessage(new PalioException(new IllegalStateException("brak pliku"))));
    }
}
