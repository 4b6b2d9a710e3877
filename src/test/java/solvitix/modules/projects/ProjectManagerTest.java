/*
 * Drives the project manager module of a designer frame that is opened once per class. The tests
 * create patches in the patch tree, close, reopen, activate and deactivate them, and then check
 * the history, download and upload-and-execute of an edit made while a patch is active. UI actions
 * are checked against the p_patches, p_history and p_objects tables. They are also checked against
 * the server's "palio.patches" query, whose "GET" request yields the active patch id, or null when
 * no patch is active. Both tests share the frame and the repository, so patches made by one remain
 * visible to the other.
 */
package solvitix.modules.projects;

import static org.junit.jupiter.api.Assertions.*;
import static palio.application.Desktop.*;
import static solvitix.Designer.*;

import java.io.File;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.TestServer;
import palio.application.gui.StandardFormFrame;
import palio.application.log.LogFrame;
import palio.application.log.LogViewer;
import solvitix.main.MainFrame;
import solvitix.util.Language;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.net.CallCases;
import torn.stdframe.LoginDialog;

/** The project manager of a designer logged in from its command line: patches, history, download, upload and execute. */
class ProjectManagerTest {

    static MainFrame frame;
    /**
     * Read from the solvitix.home property. The downloaded zip is written into this directory.
     */
    static File home;

    @BeforeAll
    static void start() throws Exception {
        frame = designer(server(""));
        home = new File(System.getProperty("solvitix.home"));
        // The designer is logged in from its command line, so no login dialog may be showing.
        assertFalse(showing(LoginDialog.class));
        click(button(frame.getContentPane(), Language.getText("project.module-title")));
        // The module counts as open once the shared frame contains a tree.
        await(MainFrame.class, f -> f == frame && find(f.getContentPane(), JTree.class, t -> true) != null);
    }

    static AbstractButton action(String key) {
        return button(frame.getContentPane(), Language.getText(key));
    }

    static JTree patches() {
        return find(frame.getContentPane(), JTree.class, t -> true);
    }

    static Object patchCall(Object... request) throws Exception {
        // Sends the request to "palio.patches" over the session's connection and returns the
        // reply. With "GET", the reply is the active patch's id, or null when no patch is active.
        return CallCases.query(session().getConnection(), "palio.patches", request).call();
    }

    /**
     * Walks the tree rows and expands each one, so children become rows later in the same loop.
     * The first row whose rendered label contains the name is selected. waitFor retries the walk
     * until the tree has been reloaded with that patch.
     */
    static void select(String patch) throws Exception {
        JTree tree = patches();
        waitFor(() -> edt(() -> {
            for (int row = 0; row < tree.getRowCount(); row++) {
                tree.expandRow(row);
                if (((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree,
                        tree.getPathForRow(row).getLastPathComponent(), false, false, true, row, false)).getText().contains(patch)) {
                    tree.setSelectionRow(row);
                    return true;
                }
            }
            return false;
        }));
    }

    static void createPatch(String name) throws Exception {
        click(button(frame.getContentPane(), "Dodaj"));
        StandardFormFrame create = await(StandardFormFrame.class, f -> true);
        // The name field is the first text field that is not a combo box's editor.
        edt(() -> find(create.getContentPane(), JTextField.class, f -> !(f.getParent() instanceof javax.swing.JComboBox)).setText(name));
        ok(create);
    }

    @Test
    void patchesAreCreatedClosedReopenedAndSetActive() throws Exception {
        // An empty name is rejected. A log frame opens with a record, while the form stays open
        // for another attempt.
        createPatch("");
        LogFrame log = await(LogFrame.class, f -> true);
        TreeNode records = (TreeNode) find(log.getContentPane(), LogViewer.class, v -> true).getModel().getRoot();
        waitFor(() -> edt(() -> records.getChildCount()) > 0);
        edt(() -> log.setVisible(false));
        StandardFormFrame form = await(StandardFormFrame.class, f -> true);
        // A 101-character name is also rejected, adding a second log record.
        edt(() -> find(form.getContentPane(), JTextField.class, f -> !(f.getParent() instanceof javax.swing.JComboBox)).setText("x".repeat(101)));
        ok(form);
        waitFor(() -> edt(() -> records.getChildCount()) > 1);
        edt(() -> log.setVisible(false));
        // Neither rejected name may have been stored.
        assertTrue(repository().read("select id from p_patches where name like 'xxx%' or name = ''", null).isEmpty());
        edt(() -> find(form.getContentPane(), JTextField.class, f -> !(f.getParent() instanceof javax.swing.JComboBox)).setText("Wydanie 1"));
        ok(form);
        waitFor(() -> repository().read("select id from p_patches where name = 'Wydanie 1'", null).size() == 1);

        select("Wydanie 1");
        // Created while "Wydanie 1" is selected, so the new patch gets it as its parent.
        createPatch("Poprawka 1.1");
        waitFor(() -> repository().read("select parent_id from p_patches where name = 'Poprawka 1.1'", null).size() == 1);
        Object parent = repository().readLine("select id from p_patches where name = 'Wydanie 1'")[0];
        assertEquals(parent, repository().readLine("select parent_id from p_patches where name = 'Poprawka 1.1'")[0]);

        select("Poprawka 1.1");
        click(action("patches.close"));
        waitFor(() -> repository().readLine("select end_date from p_patches where name = 'Poprawka 1.1'")[0] != null);
        // Selecting the parent and then the child again refreshes the enabled state of the actions
        // after the close.
        select("Wydanie 1");
        select("Poprawka 1.1");
        waitFor(() -> action("patches.open").isEnabled());
        // A closed patch offers reopening but cannot be made active.
        assertFalse(action("patches.set-active").isEnabled());
        click(action("patches.open"));
        waitFor(() -> repository().readLine("select end_date from p_patches where name = 'Poprawka 1.1'")[0] == null);
        select("Wydanie 1");
        select("Poprawka 1.1");
        waitFor(() -> action("patches.set-active").isEnabled());
        click(action("patches.set-active"));
        Object child = repository().readLine("select id from p_patches where name = 'Poprawka 1.1'")[0];
        waitFor(() -> child.equals(patchCall("GET")));
        click(action("patches.set-inactive"));
        waitFor(() -> patchCall("GET") == null);
        // closing the active patch makes it inactive
        click(action("patches.set-active"));
        waitFor(() -> child.equals(patchCall("GET")));
        click(action("patches.close"));
        waitFor(() -> patchCall("GET") == null);
    }

    @Test
    void anEditInTheActivePatchIsInItsHistoryDownloadsAndIsExecutedBack() throws Exception {
        createPatch("Wydanie 2");
        waitFor(() -> repository().read("select id from p_patches where name = 'Wydanie 2'", null).size() == 1);
        select("Wydanie 2");
        click(action("patches.set-active"));
        Object patch = repository().readLine("select id from p_patches where name = 'Wydanie 2'")[0];
        waitFor(() -> patch.equals(patchCall("GET")));

        OmeaObjectId greeting = session().palio().pool("bodies").getObjectId(1L);
        // The edit is committed while "Wydanie 2" is active, so it is recorded in p_history under
        // that patch. The change to the body of object 1 appears there as element "objects:1".
        session().palio().sharedLocalContext().getEditable(greeting).setAttribute("content", "Wersja z poprawki, $getObjectParam(0)");
        session().palio().sharedLocalContext().commitChanges();
        OmeaObjectId object = session().palio().pool("objects").getObjectId(1L);
        assertEquals(1, repository().read("select id from p_history where element = 'objects:1' and patch_id = ?", new Object[]{patch}).size());
        // Opens the module and shows the history of objects object 1. Its table is expected to
        // list the one recorded change.
        edt(() -> ((ProjectManager) solvitix.main.ModuleManager.openModule(session(), "PROJECT_MANAGER")).showElementHistory(object));
        JTable history = find(frame.getContentPane(), JTable.class, t -> true);
        waitFor(() -> edt(() -> history.getRowCount()) == 1);

        File zip = new File(home, "Wydanie 2.zip");
        click(action("patches.download"));
        JFileChooser chooser = find(await(javax.swing.JDialog.class, d -> find(d.getContentPane(), JFileChooser.class, c -> true) != null)
                .getContentPane(), JFileChooser.class, c -> true);
        // The chooser suggests the patch name plus ".zip".
        assertEquals("Wydanie 2.zip", chooser.getSelectedFile().getName());
        edt(() -> {
            chooser.setSelectedFile(zip);
            chooser.approveSelection();
        });
        waitFor(() -> zip.length() > 0);
        try (ZipFile file = new ZipFile(zip)) {
            // The zip must carry an entry for the edited body.
            assertNotNull(file.getEntry("bodies:1"));
        }

        // Overwriting the body directly means only executing the zip can bring back the patched
        // content.
        repository().write("update p_objects set body = 'zmienione' where id = 1", null);
        click(action("portal.upload-and-execute"));
        JFileChooser open = find(await(javax.swing.JDialog.class, d -> find(d.getContentPane(), JFileChooser.class, c -> true) != null)
                .getContentPane(), JFileChooser.class, c -> true);
        edt(() -> {
            open.setSelectedFile(zip);
            open.approveSelection();
        });
        click(button(dialog(Language.getText("portal.executed", zip.getName())).getContentPane(), "OK"));
        assertEquals("Wersja z poprawki, $getObjectParam(0)", repository().readLine("select body from p_objects where id = 1")[0]);
        // Rendering the object on the shop with name=Ola must now use the patched body, with the
        // parameter filled in.
        assertTrue(TestServer.get("/run?_Instance=shop&name=Ola").body().contains("Wersja z poprawki, Ola"));
    }
}
