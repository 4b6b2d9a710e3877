/*
 * Exercises MonitoredBackgroundProcess and its variants 2 and 3 through anonymous subclasses:
 * performProcess does the work off the event thread while the test thread watches dialogs and
 * latches. Every wait is a bounded poll or a timed latch, so a process that never ends fails the
 * test instead of hanging it. A WaitDialog is told apart from those left by other tests by its
 * label text, and cancellation is driven by clicking the localized Cancel button, which the work
 * loops see through isCanceled.
 */
package palio.application.util;

import static org.junit.jupiter.api.Assertions.*;
import static palio.application.Desktop.*;

import java.net.SocketException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.application.log.CommonsLogger;
import palio.application.log.LogFrame;
import palio.application.log.LogViewer;

import torn.omea.framework.errors.OmeaException;
import torn.stdframe.WaitDialog;

/** Job 3: the three monitored background processes run their work off the event thread, report its end or error, and cancel. */
class BackgroundProcessTest {

    @BeforeAll
    static void start() throws Exception {
        home();
        CommonsLogger.initialize();
    }

    @Test
    void aQuickProcessReportsCompletionWithoutAWaitDialog() throws Exception {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        new MonitoredBackgroundProcess("quick", false, null, "Zapisywanie", 2000) {
            public void performProcess() {
                // The thread is checked in the worker first and again inside executeGUI_anyway, so
                // the future is true only if the work ran off the event thread and the callback
                // ran on it.
                boolean offEventThread = !SwingUtilities.isEventDispatchThread();
                executeGUI_anyway(() -> done.complete(offEventThread && SwingUtilities.isEventDispatchThread()));
            }
        }.start();
        assertTrue(done.get(5, TimeUnit.SECONDS));
        // Sleeping 2500 ms outlasts the 2000 passed to the constructor, so a wait dialog due after
        // that time would already be showing.
        Thread.sleep(2500);
        assertFalse(showing(WaitDialog.class));
    }

    @Test
    void theWaitDialogShowsAfterTheDelayAndCancels() throws Exception {
        CountDownLatch ended = new CountDownLatch(1);
        // A visible frame with a button, built on the event thread, is handed to the process as
        // its third argument.
        JButton copy = edt(() -> {
            JFrame frame = new JFrame("kopiowanie");
            JButton button = new JButton("Kopiuj");
            frame.add(button);
            frame.pack();
            frame.setVisible(true);
            return button;
        });
        new MonitoredBackgroundProcess("long", false, copy, "Trwa kopiowanie", 200) {
            public void performProcess() {
                // Checks for cancel every 50 ms, so the latch counts down soon after Cancel is
                // clicked.
                while (!isCanceled()) {
                    sleep();
                }
                ended.countDown();
            }
        }.start();
        WaitDialog wait = await(WaitDialog.class, d -> find(d.getContentPane(), JLabel.class, l -> "Trwa kopiowanie".equals(l.getText())) != null);
        click(button(wait.getContentPane(), CommonsLanguage.getText("generics.cancel")));
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        // The dialog may still be showing when the latch counts down, so its disappearance is
        // polled for up to about 5 s.
        for (int i = 0; i < 100 && wait.isShowing(); i++) {
            sleep();
        }
        assertFalse(wait.isShowing());
    }

    @Test
    void aModalWaitDialogClosesWhenTheLongProcessEnds() throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        new MonitoredBackgroundProcess("modal", true, null, "Trwa zapis", 200) {
            public void performProcess() {
                try {
                    // The timed await holds the process open until the dialog has been seen, yet
                    // lets it end after 5 s if go is never counted down.
                    go.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }.start();
        WaitDialog wait = await(WaitDialog.class, d -> find(d.getContentPane(), JLabel.class, l -> "Trwa zapis".equals(l.getText())) != null);
        go.countDown();
        for (int i = 0; i < 100 && wait.isShowing(); i++) {
            sleep();
        }
        assertFalse(wait.isShowing());
    }

    @Test
    void aFailingProcessReportsItsErrorInTheLogWindow() throws Exception {
        new MonitoredBackgroundProcess("failing", false, null, "Usuwanie", 5000) {
            public void performProcess() {
                try {
                    throw new OmeaException(new SocketException("Connection reset by peer"));
                } catch (final OmeaException e) {
                    // Cancels the process, then shows the error on the event thread; the log
                    // window's first record must hold the errors bundle's text for a connection
                    // SocketException.
                    cancel();
                    executeGUI_anyway(() -> Messages.showErrorMessage(e));
                }
            }
        }.start();
        LogFrame frame = await(LogFrame.class, f -> true);
        TreeNode root = (TreeNode) find(frame.getContentPane(), LogViewer.class, v -> true).getModel().getRoot();
        for (int i = 0; i < 100 && edt(() -> root.getChildCount()) == 0; i++) {
            sleep();
        }
        assertEquals(java.util.ResourceBundle.getBundle("palio/application/text/errors").getString("SocketException(connection)"),
                edt(() -> root.getChildAt(0).getChildAt(0).toString()));
    }

    @Test
    void progressMonitorsShowProgressAndNoteAndCancel() throws Exception {
        CountDownLatch ended = new CountDownLatch(2);
        new MonitoredBackgroundProcess2("progress", null, "Pobieranie", 0, 100) {
            public void performProcess() {
                // i cycles from 1 to 99 and back to 1, inside the 0 to 100 range passed: at i = 98
                // it becomes 99, at i = 99 it becomes 99 % 99 + 1 = 1.
                for (int i = 1; !isCanceled(); i = i % 99 + 1) {
                    setProgress(i);
                    sleep();
                }
                ended.countDown();
            }
        }.start();
        JDialog progress = dialog("Pobieranie");
        click(button(progress.getContentPane(), CommonsLanguage.getText("generics.cancel")));

        new MonitoredBackgroundProcess3("notes", null, "Wysyłanie", 0, 100) {
            public void performProcess() {
                for (int i = 1; !isCanceled(); i = i % 99 + 1) {
                    // The note alternates between plik 1 and plik 0 with the parity of i.
                    setProgressAndNote(i, "plik " + (i % 2));
                    sleep();
                }
                ended.countDown();
            }
        }.start();
        JDialog notes = dialog("Wysyłanie");
        // Waits until this very dialog shows a note label before cancelling, so the note is seen
        // on screen.
        await(JDialog.class, d -> d == notes && find(d.getContentPane(), JLabel.class, l -> String.valueOf(l.getText()).startsWith("plik ")) != null);
        click(button(notes.getContentPane(), CommonsLanguage.getText("generics.cancel")));
        assertTrue(ended.await(5, TimeUnit.SECONDS));
    }

    /**
     * Sleeps 50 ms and wraps an interrupt in an unchecked exception, so performProcess bodies and
     * polling loops can call it without declaring it.
     */
    static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
