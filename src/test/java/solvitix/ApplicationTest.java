/*
 * Starts an instance from XML with an admin user and a designer service on a free port, then
 * launches the desktop designer through Application.main and drives its Swing windows. The steps
 * are a refused login, a successful one, module buttons shown by role, menus, a second connection
 * as admin, and closing both windows. @Order fixes the test order because the second test reuses
 * the window, the context and the static port left by the first. A security manager turns
 * System.exit into an exception and records the status, which must be 0 after the last window
 * closes.
 */
package solvitix;

import static org.junit.jupiter.api.Assertions.*;
import static palio.application.Desktop.*;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import palio.TestServer;
import palio.application.log.LogFrame;
import palio.application.log.LogViewer;
import palio.application.session.WorkspaceManager;
import solvitix.main.MainFrame;
import solvitix.util.Language;

import torn.stdframe.LoginDialog;

/** The designer started as its README command starts it, against a server started from XML: login, main window, menus. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApplicationTest {

    /**
     * Set by the first test and read through server() in both tests.
     */
    static int port;
    /**
     * Null until the designer calls System.exit; the security manager stores the status here.
     */
    static Integer exitStatus;

    static String server() {
        return "127.0.0.1:" + port + "/shop";
    }

    static MainFrame frame(String login) throws Exception {
        // Main windows are told apart by login@host:port/shop in their titles.
        return await(MainFrame.class, f -> f.getTitle().contains(login + "@" + server()));
    }

    static void logIn(String login, String password) throws Exception {
        LoginDialog dialog = await(LoginDialog.class, d -> true);
        edt(() -> {
            // The login field is the one text field that is not a password field, since
            // JPasswordField is itself a JTextField.
            find(dialog.getContentPane(), JTextField.class, f -> !(f instanceof JPasswordField)).setText(login);
            find(dialog.getContentPane(), JPasswordField.class, f -> true).setText(password);
        });
        click(button(dialog.getContentPane(), "OK"));
    }

    static JMenuItem menuItem(Frame frame, String menu, String item) throws Exception {
        // The menu bar is searched on the event thread for the menu whose text matches; the item
        // is then matched by text too.
        JMenu m = edt(() -> {
            for (int i = 0; i < ((MainFrame) frame).getJMenuBar().getMenuCount(); i++) {
                JMenu candidate = ((MainFrame) frame).getJMenuBar().getMenu(i);
                if (candidate != null && menu.equals(candidate.getText())) {
                    return candidate;
                }
            }
            return null;
        });
        for (int i = 0; i < m.getItemCount(); i++) {
            if (m.getItem(i) != null && item.equals(m.getItem(i).getText())) {
                return m.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    @AfterAll
    static void allowExit() {
        // Removes the security manager so that the JVM can exit after the tests.
        System.setSecurityManager(null);
    }

    @Test
    @Order(1)
    void theLoginDialogRefusesAWrongPasswordAndLogsTheDesignerUserIn() throws Exception {
        port = TestServer.freePort();
        TestServer.start("shop", TestServer.REPOSITORY + "<secure sid='example' algorithm='SHA-256'/>"
                + "<admin user='admin' password='tajne'/><designer name='designer' port='" + port + "'/>");
        TestServer.instance("shop");
        System.setProperty("solvitix.home", Files.createTempDirectory("solvitix").toString());
        // Grants every permission except exit, which is recorded and refused with an exception, so
        // closing the designer's last window does not end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
        // With no password argument, the designer opens its login dialog.
        Application.main(new String[]{"jan@" + server()});

        logIn("jan", "zle");
        LogFrame log = await(LogFrame.class, f -> true);
        TreeNode records = (TreeNode) find(log.getContentPane(), LogViewer.class, v -> true).getModel().getRoot();
        // Polls every 50 ms, up to five seconds, for the first log record.
        for (int i = 0; i < 100 && edt(() -> records.getChildCount()) == 0; i++) {
            Thread.sleep(50);
        }
        // The wrong password appears as a log record, and the dialog offers a new attempt.
        assertTrue(edt(() -> records.getChildAt(0).toString()).endsWith("Bad login or password"));
        edt(() -> log.setVisible(false));
        logIn("jan", "jan");
        MainFrame main = frame("jan");
        // One connection context is open after the first login.
        assertEquals(1, WorkspaceManager.getAvailableContextCount());
        assertFalse(showing(LoginDialog.class));
        assertNotNull(button(main.getContentPane(), Language.getText("project.module-title")));
    }

    @Test
    @Order(2)
    void theMainWindowOffersWhatTheRolesAllowAndItsMenusWork() throws Exception {
        MainFrame jan = frame("jan");
        assertNotNull(button(jan.getContentPane(), Language.getText("tasks.module-title")));
        // This user's roles give no users module button, unlike admin's below.
        assertNull(find(jan.getContentPane(), AbstractButton.class, b -> Language.getText("users.module-title").equals(b.getText())));
        JMenuItem project = menuItem(jan, Language.getText("app.jump-to"), Language.getText("project.module-description"));
        JMenuItem objects = menuItem(jan, Language.getText("app.jump-to"), Language.getText("objects.module-description"));
        // The jump-to items carry accelerators that use Alt.
        assertNotEquals(0, objects.getAccelerator().getModifiers() & InputEvent.ALT_DOWN_MASK);
        click(project);
        await(MainFrame.class, f -> f.getTitle().endsWith("- " + Language.getText("project.module-title")));
        assertNotNull(find(jan.getContentPane(), JTree.class, t -> true));

        click(menuItem(jan, Language.getText("app.menu"), Language.getText("app.new-connection")));
        // The new connection opens a second login dialog, this time as admin.
        logIn("admin", "tajne");
        MainFrame admin = frame("admin");
        assertNotNull(button(admin.getContentPane(), Language.getText("users.module-title")));
        assertEquals(2, WorkspaceManager.getAvailableContextCount());

        click(menuItem(admin, Language.getText("app.menu"), Language.getText("app.preferences")));
        // The preferences frame is found as the one holding a tree of two rows.
        await(Frame.class, f -> find(f, JTree.class, t -> t.getRowCount() == 2) != null);
        click(menuItem(admin, Language.getText("app.menu"), Language.getText("app.log-window")));
        await(LogFrame.class, f -> true);
        click(menuItem(admin, Language.getText("app.help"), Language.getText("app.about")));
        click(button(dialog("Solvitix").getContentPane(), "OK"));

        click(button(admin.getContentPane(), Language.getText("users.module-title")));
        await(MainFrame.class, f -> f == admin && f.getTitle().endsWith("- " + Language.getText("users.module-title")));
        LogFrame log = await(LogFrame.class, f -> true);
        // The log is cleared so that any error from closing admin's window would show up as a
        // record.
        edt(() -> log.clear());
        click(menuItem(admin, Language.getText("app.menu"), Language.getText("app.close")));
        JDialog confirm = dialog(Language.getText("app.confirm-close"));
        click(button(confirm.getContentPane(), java.util.ResourceBundle.getBundle("torn/text/dialogs").getString("yes")));
        // Waits up to five seconds for the window to go.
        for (int i = 0; i < 100 && admin.isShowing(); i++) {
            Thread.sleep(50);
        }
        assertFalse(admin.isShowing());
        assertEquals(1, WorkspaceManager.getAvailableContextCount());
        // Closing one of two windows leaves the designer running.
        assertNull(exitStatus);
        // the other session still lists, and closing the first one logged no error
        click(button(jan.getContentPane(), Language.getText("objects.module-title")));
        // The first connection still lists objects: the tree's first row must render as a label
        // holding the expected folder name.
        await(MainFrame.class, f -> f == jan && find(f.getContentPane(), JTree.class, t -> t.getRowCount() > 0
                && ((JLabel) t.getCellRenderer().getTreeCellRendererComponent(t, t.getPathForRow(0).getLastPathComponent(),
                        false, false, true, 0, false)).getText().contains("Przykłady")) != null);
        // A pause so that late log records arrive before they are counted.
        Thread.sleep(500);
        assertEquals(0, edt(() -> ((TreeNode) find(log.getContentPane(), LogViewer.class, v -> true).getModel().getRoot()).getChildCount()));

        // A setting written now must reach configuration.xml when the last window closes.
        palio.application.Home.getGlobalConfiguration().setString("test.closed", "tak");
        click(menuItem(jan, Language.getText("app.menu"), Language.getText("app.close")));
        click(button(dialog(Language.getText("app.confirm-close")).getContentPane(),
                java.util.ResourceBundle.getBundle("torn/text/dialogs").getString("yes")));
        // Closing the last window exits, and the security manager catches the status.
        for (int i = 0; i < 100 && exitStatus == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, exitStatus);
        // The global configuration was saved under solvitix.home on exit, with the setting in it.
        assertTrue(Files.readString(new java.io.File(System.getProperty("solvitix.home"), "configuration.xml").toPath()).contains("tak"));
    }
}
