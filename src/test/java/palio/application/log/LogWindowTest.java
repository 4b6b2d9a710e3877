/*
 * Drives the one log window end to end: records logged through CommonsLogger, the JDK Logger or
 * the framework's OmeaLogger open LogFrame and appear as nodes under the LogViewer tree's root,
 * newest first. The static frame and viewer are looked up once and shared by every test, so each
 * test clicks Clear before counting records. A record carrying a static report enables the report
 * button, which hands the report's URL to the configured browser command. An uncaught event-thread
 * exception and the toolkit's confirm dialog are checked against the hooks that CommonUIManager
 * installs.
 */
package palio.application.log;

import static org.junit.jupiter.api.Assertions.*;
import static palio.application.Desktop.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.application.Home;
import palio.application.gui.CommonUIManager;
import palio.application.util.CommonsLanguage;

import torn.gui.customize.MessageDialogStyle;
import torn.omea.utils.OmeaLogger;

/** Jobs 1 and 5: the log window that CommonsLogger joins to the framework's loggers, and CommonUIManager's hooks. */
class LogWindowTest {

    static File home;
    static LogFrame frame;
    static LogViewer viewer;

    @BeforeAll
    static void start() throws Exception {
        // The home folder is kept because the browser script, its output file and feedback.log all
        // live in it.
        home = home();
        CommonsLogger.initialize();
        CommonUIManager.initGUI();
        frame = LogFrame.getInstance();
        viewer = find(frame.getContentPane(), LogViewer.class, v -> true);
    }

    static TreeNode root() {
        return (TreeNode) viewer.getModel().getRoot();
    }

    /**
     * Polls the root's child count on the event thread up to 100 times, 50 ms apart (about 5 s),
     * then asserts, so a failure reports the count actually reached.
     */
    static void awaitRecords(int count) throws Exception {
        for (int i = 0; i < 100 && edt(() -> root().getChildCount()) != count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, (int) edt(() -> root().getChildCount()));
    }

    @Test
    void infoRecordsOpenTheWindowWhichClearsAndCloses() throws Exception {
        edt(() -> button(frame.getContentPane(), CommonsLanguage.getText("generics.clear")).doClick());
        edt(() -> frame.setVisible(false));
        // A FINE record is below info, so it must not open the hidden window; the empty edt call
        // lets events already queued run before the check.
        CommonsLogger.getLogger("palio.application.test").fine("below info");
        edt(() -> { });
        assertFalse(frame.isShowing());

        OmeaLogger.getLogger("torn.omea").warning("omea warning");
        await(LogFrame.class, f -> true);
        // Two records are expected, the Omea warning and this one; the newest is child 0, its node
        // text ends with the first line, and the second line becomes its child node.
        CommonsLogger.getLogger("palio.application").info("first line\nsecond line");
        awaitRecords(2);
        DefaultMutableTreeNode newest = (DefaultMutableTreeNode) edt(() -> root().getChildAt(0));
        assertTrue(newest.toString().endsWith("first line"), newest.toString());
        assertEquals("second line", newest.getChildAt(0).toString());

        edt(() -> button(frame.getContentPane(), CommonsLanguage.getText("generics.clear")).doClick());
        awaitRecords(0);
        edt(() -> button(frame.getContentPane(), CommonsLanguage.getText("generics.close")).doClick());
        assertFalse(frame.isShowing());
    }

    @Test
    void aReportIsWrittenAndOpenedInTheConfiguredBrowser() throws Exception {
        edt(() -> button(frame.getContentPane(), CommonsLanguage.getText("generics.clear")).doClick());
        LogRecord record = new LogRecord(Level.INFO, "report ready");
        record.setParameters(new Object[]{Reports.createStaticReport("<p>raport dnia</p>")});
        Logger.getLogger("palio.application").log(record);
        awaitRecords(1);
        // The report button stays disabled until a record row is selected.
        AbstractButton report = button(frame.getContentPane(), CommonsLanguage.getText("log-history.report"));
        assertFalse(report.isEnabled());
        edt(() -> viewer.setSelectionRow(0));
        assertTrue(report.isEnabled());

        // With an empty launch path, clicking report brings up a dialog asking to configure the
        // browser, dismissed here with OK.
        Home.getGlobalConfiguration().setString("browser.launch-path", "");
        click(report);
        JDialog warning = dialog(CommonsLanguage.getText("browser.configure"));
        click(button(warning.getContentPane(), "OK"));

        // an install folder often has a space in its name
        File browser = new File(home, "my browser.sh");
        File opened = new File(home, "opened");
        // The script writes its first argument, the report URL, into the file opened; quoting $1
        // keeps the URL as one word.
        Files.writeString(browser.toPath(), "#!/bin/sh\necho \"$1\" > " + opened + "\n");
        browser.setExecutable(true);
        Home.getGlobalConfiguration().setString("browser.launch-path", browser.getPath());
        click(report);
        for (int i = 0; i < 100 && opened.length() == 0; i++) {
            Thread.sleep(50);
        }
        String url = Files.readString(opened.toPath()).trim();
        // The URL read back is turned into a file whose contents must hold the report's HTML.
        assertTrue(Files.readString(new File(new java.net.URL(url).toURI()).toPath()).contains("<p>raport dnia</p>"), url);
    }

    @Test
    void anExceptionOnTheEventThreadReachesTheLogWindowAndTheFeedbackLog() throws Exception {
        edt(() -> button(frame.getContentPane(), CommonsLanguage.getText("generics.clear")).doClick());
        SwingUtilities.invokeLater(() -> {
            // Thrown from a queued event, so nothing in the test catches it; the record's child
            // shows the message with a period added, and feedback.log in the home folder gets it
            // too.
            throw new IllegalStateException("nieobsłużony błąd");
        });
        awaitRecords(1);
        DefaultMutableTreeNode record = (DefaultMutableTreeNode) edt(() -> root().getChildAt(0));
        assertEquals("nieobsłużony błąd.", record.getChildAt(0).toString());
        assertTrue(Files.readString(new File(home, "feedback.log").toPath()).contains("nieobsłużony błąd"));
    }

    @Test
    void theToolkitsDialogsAreTheFrameworksMessages() throws Exception {
        // -2 marks that no answer has come yet; the dialog is shown on its own thread because
        // showConfirmDialog waits for the answer, and clicking the bundle's no label must yield 1.
        AtomicInteger answer = new AtomicInteger(-2);
        new Thread(() -> answer.set(MessageDialogStyle.getGlobalInstance().showConfirmDialog(null, "Na pewno?", "Pytanie", 0))).start();
        JDialog confirm = dialog("Na pewno?");
        assertEquals("Pytanie", confirm.getTitle());
        click(button(confirm.getContentPane(), ResourceBundle.getBundle("torn/text/dialogs").getString("no")));
        for (int i = 0; i < 100 && answer.get() == -2; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, answer.get());
    }
}
