package solvitix;

import static org.junit.jupiter.api.Assertions.*;
import static palio.application.Desktop.*;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.JTable;
import javax.swing.tree.TreeNode;

import palio.TestServer;
import palio.application.gui.StandardFormFrame;
import palio.application.log.LogFrame;
import palio.application.log.LogViewer;
import palio.application.session.WorkspaceManager;
import palio.application.util.CommonsLanguage;
import palio.connectors.SQLPalioConnector;
import solvitix.main.MainFrame;
import solvitix.project.Session;

import torn.gui.form.Form;

/** The designer against a server started from XML: its start, its main windows, forms, tables and dialogs. */
public class Designer {

    /** The texts of the standard dialogs' buttons. */
    public static final ResourceBundle DIALOGS = ResourceBundle.getBundle("torn/text/dialogs");

    /**
     * Set by server() and read by the helpers below, so every helper works on the shop that
     * server() last started.
     */
    private static SQLPalioConnector repository;
    private static Session session;

    /** Starts the shop server from XML, with the extra elements before a designer service on a free port; the port. */
    public static int server(String extra) throws Exception {
        // A new port on each call, so a second server() in the same run does not clash with the
        // first designer service.
        int port = TestServer.freePort();
        TestServer.start("shop", TestServer.REPOSITORY + "<secure sid='example' algorithm='SHA-256'/>"
                + extra + "<designer name='designer' port='" + port + "'/>");
        repository = TestServer.instance("shop").getDataConnector();
        return port;
    }

    /** Starts the designer from its command line as jan, in a new temporary solvitix.home; jan's main window. */
    public static MainFrame designer(int port) throws Exception {
        // A fresh directory on every call, so nothing that an earlier designer wrote under
        // solvitix.home carries into this one.
        System.setProperty("solvitix.home", Files.createTempDirectory("solvitix").toString());
        Application.main(new String[]{"jan@127.0.0.1:" + port + "/shop", "jan"});
        MainFrame frame = frame("jan", port);
        // This is read only after jan's window shows, so it is the session of that connection and
        // not an earlier one.
        session = (Session) WorkspaceManager.getActiveSession();
        return frame;
    }

    /** The main window of the login's connection to the shop, once shown. */
    public static MainFrame frame(String login, int port) throws Exception {
        return await(MainFrame.class, f -> f.getTitle().contains(login + "@127.0.0.1:" + port + "/shop"));
    }

    /** The repository connector of the shop that server() last started. */
    public static SQLPalioConnector repository() {
        return repository;
    }

    /** The session that was active once designer() last showed jan's main window. */
    public static Session session() {
        return session;
    }

    /** Waits up to five seconds for the check, then asserts it. */
    public static void waitFor(Callable<Boolean> check) throws Exception {
        // The loop makes at most 100 tries 50 ms apart, about 5 s, and it stops at the first pass.
        // The check then runs once more for the assert, so it must give the same answer when
        // called again.
        for (int i = 0; i < 100 && !check.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(check.call());
    }

    /** What the search, made on the event thread, finds once it finds something. */
    public static <T> T found(Callable<T> search) throws Exception {
        // The search runs once more to get the returned value, so once it finds something it must
        // keep finding it.
        waitFor(() -> edt(search) != null);
        return edt(search);
    }

    /** A component showing in the container, once shown. */
    public static <C extends Component> C shown(Container in, Class<C> type, Predicate<C> which) throws Exception {
        // isShowing() leaves out hidden components and components not yet in a window.
        return found(() -> find(in, type, c -> c.isShowing() && which.test(c)));
    }

    /** The first value of the one row the query reads, once there. */
    public static Object key(String sql) throws Exception {
        // This waits for exactly one row. Two or more matching rows keep it waiting until it fails
        // after five seconds.
        waitFor(() -> repository().read(sql, null).size() == 1);
        return repository().readLine(sql)[0];
    }

    /** The form frame of the given title, once shown. */
    public static StandardFormFrame formFrame(String title) throws Exception {
        return await(StandardFormFrame.class, f -> title.equals(f.getTitle()));
    }

    /** Sets the form's fields, given as name, value pairs. */
    public static void set(StandardFormFrame frame, Object... fields) throws Exception {
        Form form = frame.getForm();
        // The fields are set on the event thread. An odd number of arguments leaves a name without
        // a value, and fields[i + 1] then throws ArrayIndexOutOfBoundsException.
        edt(() -> {
            for (int i = 0; i < fields.length; i += 2) {
                form.setField(fields[i], fields[i + 1]);
            }
        });
    }

    public static void ok(StandardFormFrame frame) {
        click(button(frame.getContentPane(), CommonsLanguage.getText("generics.ok")));
    }

    /** Clicks OK and expects the form refused: an error about the field in the log window, the frame still open, nothing read by the query. */
    public static void refused(StandardFormFrame form, String field, String nothing) throws Exception {
        // Clearing first means the record checked below can only come from this OK.
        edt(() -> LogFrame.getInstance().clear());
        ok(form);
        LogFrame log = await(LogFrame.class, f -> true);
        TreeNode records = (TreeNode) find(log.getContentPane(), LogViewer.class, v -> true).getModel().getRoot();
        // Only the first record is checked, and it must name the field in double quotes.
        waitFor(() -> edt(() -> records.getChildCount() > 0 && records.getChildAt(0).toString().contains("\"" + field + "\"")));
        edt(() -> log.setVisible(false));
        assertTrue(form.isShowing());
        // The query must read no rows, which shows the refused form stored nothing.
        assertTrue(repository.read(nothing, null).isEmpty());
    }

    /** Whether a cell of the table shows the text. */
    public static boolean tableShows(JTable table, String text) {
        return row(table, text) >= 0;
    }

    /** The first row of the table with a cell showing the text, or -1. */
    static int row(JTable table, String text) {
        for (int row = 0; row < table.getRowCount(); row++) {
            for (int column = 0; column < table.getColumnCount(); column++) {
                // String.valueOf compares numbers by their text and turns a null cell into "null",
                // so the text "null" matches an empty cell.
                if (text.equals(String.valueOf(table.getValueAt(row, column)))) {
                    return row;
                }
            }
        }
        return -1;
    }

    /** Selects the table's row with a cell showing the text, once it is there. */
    public static void selectRow(JTable table, String text) throws Exception {
        // The row lookup and the selection run in the same event-thread call, so the row cannot
        // move between the two.
        waitFor(() -> edt(() -> {
            int row = row(table, text);
            if (row >= 0) {
                table.setRowSelectionInterval(row, row);
            }
            return row >= 0;
        }));
    }

    /** Answers the question's dialog with the button of the dialogs bundle's key ("yes", "no", "ok"). */
    public static void confirm(String question, String answer) throws Exception {
        // The answer is a key of the dialogs bundle, not the label shown on the button.
        click(button(dialog(question).getContentPane(), DIALOGS.getString(answer)));
    }
}
