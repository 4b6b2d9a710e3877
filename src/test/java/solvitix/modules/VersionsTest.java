/*
 * Starts three server instances in one JVM: a shop, and two instances whose versioner names the
 * shop as version source. The tests then drive the local-versions and source-versions modules of
 * designers logged in to them. In the first test, an object is saved twice on the shop, and its
 * two versions are listed, filtered by user and the first one restored. The second test runs after
 * it through @Order and relies on those shop versions: it takes one into the branch and checks the
 * error shown by the instance whose source refuses its password. Ports, connectors and the shop
 * frame are static, set once in start and shared.
 */
package solvitix.modules;

import static org.junit.jupiter.api.Assertions.*;
import static palio.application.Desktop.*;
import static solvitix.Designer.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import palio.TestServer;
import palio.application.session.DefaultSessionSource;
import palio.application.session.LoginProcess;
import palio.application.util.BOLikeContext;
import palio.connectors.SQLPalioConnector;
import solvitix.main.MainFrame;
import solvitix.project.Session;
import solvitix.util.Language;

import torn.omea.framework.core.std.SimplePool;

/**
 * The versions and version sources modules against three instances started from XML: "shop", "branch" whose version
 * source is shop, and "lost" whose version source refuses its password.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VersionsTest {

    /**
     * Ports are picked before any instance starts, because the branch and lost XML embed the
     * shop's port in their source URL.
     */
    static int shopPort, branchPort, lostPort;
    static SQLPalioConnector shop, branch;
    static MainFrame frame;

    /** A repository of its own, with jan a versioner. */
    static String repository(File dir, String name) throws Exception {
        // An HSQLDB file database at path X keeps its data in X.script. Writing that script before
        // the instance starts seeds it with a copy of the base repository plus the versioner role
        // row.
        Files.writeString(new File(dir, name + ".script").toPath(), Files.readString(new File("001_solvitix/config/db/repository.script")
                .toPath()) + "INSERT INTO P_DESIGNER_ROLES VALUES(2,1,'versioner')\n");
        return "<connector name='palio' url='jdbc:hsqldb:file:" + new File(dir, name).getPath() + "'><property name='user' value='SA'/></connector>";
    }

    /**
     * Builds a version source as login@host:port/instance with a password property. The branch is
     * given "jan" and the lost instance "zle", which the shop refuses.
     */
    static String source(String password) {
        return "<versioner><source url='jan@127.0.0.1:" + shopPort + "/shop'><property name='password' value='" + password
                + "'/></source></versioner>";
    }

    @BeforeAll
    static void start() throws Exception {
        shopPort = TestServer.freePort();
        branchPort = TestServer.freePort();
        lostPort = TestServer.freePort();
        File dir = Files.createTempDirectory("branch").toFile();
        // TestServer.start takes instance names and their XML in pairs. All three instances use
        // the same secure element, and each opens a designer port.
        TestServer.start("shop", TestServer.REPOSITORY + "<secure sid='example' algorithm='SHA-256'/><designer name='designer' port='" + shopPort + "'/>",
                "branch", repository(dir, "branch") + "<secure sid='example' algorithm='SHA-256'/>" + source("jan")
                        + "<designer name='designer' port='" + branchPort + "'/>",
                "lost", repository(dir, "lost") + "<secure sid='example' algorithm='SHA-256'/>" + source("zle")
                        + "<designer name='designer' port='" + lostPort + "'/>");
        shop = TestServer.instance("shop").getDataConnector();
        branch = TestServer.instance("branch").getDataConnector();
        TestServer.instance("lost");
        // The shop's repository comes from TestServer.REPOSITORY rather than from repository(...),
        // so its versioner role is inserted here directly.
        shop.execute("insert into p_designer_roles values(2, 1, 'versioner')", null);
        frame = solvitix.Designer.designer(shopPort);
    }

    static void save(Session session, String body) throws Exception {
        // Sets the content of bodies object 1 in a context built from the session's context, then
        // commits it. Callers poll the shop's p_objects until the new body appears.
        BOLikeContext edited = new BOLikeContext(session.palio().context());
        edited.getEditable(((SimplePool) session.palio().pool("bodies")).getObjectId(1L)).setAttribute("content", body);
        edited.commitChanges();
    }

    static Object body(SQLPalioConnector repository) throws Exception {
        return repository.readLine("select body from p_objects where id = 1")[0];
    }

    static JTable versions(MainFrame frame, String module) throws Exception {
        click(button(frame.getContentPane(), Language.getText(module)));
        // The versions table is recognised by its five columns, with the date header in the first
        // one.
        return shown(frame.getContentPane(), JTable.class, t -> t.getColumnCount() == 5
                && Language.getText("versions.date").equals(t.getColumnName(0)));
    }

    /** Writes the table's first (oldest) version, answering the question and the notice. */
    static void write(MainFrame frame, JTable table, String button) throws Exception {
        edt(() -> table.setRowSelectionInterval(0, 0));
        click(button(frame.getContentPane(), Language.getText(button)));
        answer(Language.getText("versions.confirm-write"), "yes");
        answer(Language.getText("versions.written"), "ok");
    }

    static void answer(String text, String button) throws Exception {
        // A dialog matches when any of its labels contains the text, so the text may be only part
        // of a longer message.
        JDialog dialog = await(JDialog.class, d -> find(d, JLabel.class, l -> l.getText() != null && l.getText().contains(text)) != null);
        click(button(dialog.getContentPane(), DIALOGS.getString(button)));
    }

    /** Logs jan in to another instance as the designer's command line does (Application.main runs once per JVM). */
    static MainFrame open(String instance, int port) throws Exception {
        // The login class is loaded by name and its constructor made accessible. It is built with
        // a session source for the login, host, port and instance. The password goes in through
        // the auto-logon call, and start then runs the login.
        Constructor<?> login = Class.forName("solvitix.Application$DesignerLogin").getDeclaredConstructor(DefaultSessionSource.class);
        login.setAccessible(true);
        LoginProcess process = (LoginProcess) login.newInstance(new DefaultSessionSource("jan", null, "127.0.0.1", port, instance));
        process.attemptAutoLogon("jan", "jan");
        process.start();
        return await(MainFrame.class, f -> f.getTitle().contains("jan@127.0.0.1:" + port + "/" + instance));
    }

    @Test
    @Order(1)
    void anObjectSavedTwiceHasTwoVersionsListedFilteredAndTheFirstRestored() throws Exception {
        save(session(), "Pierwsza");
        waitFor(() -> "Pierwsza".equals(body(shop)));
        // The date column shows whole seconds, so a pause of over a second gives the two saves
        // different timestamps.
        Thread.sleep(1100);
        save(session(), "Druga");
        waitFor(() -> "Druga".equals(body(shop)));

        JTable table = versions(frame, "versions.local.module-title");
        waitFor(() -> edt(() -> table.getRowCount() == 2));
        // Both versions are stored with kind "objects", code "greeting" and the saving login.
        assertEquals(2, shop.read("select id from p_versions where kind = 'objects' and code = 'greeting' and login = 'jan'", null).size());
        edt(() -> {
            for (int row = 0; row < 2; row++) {
                assertEquals("jan", table.getValueAt(row, 1));
                assertTrue(String.valueOf(table.getValueAt(row, 0)).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
                assertEquals("greeting", table.getValueAt(row, 3));
            }
        });

        // The filter list is the visible list with two entries. Index 1 selects filtering by user,
        // and its text field is recognised by its 20 columns.
        JList<?> filters = find(frame.getContentPane(), JList.class, l -> l.isShowing() && l.getModel().getSize() == 2);
        edt(() -> filters.setSelectedIndex(1));
        JTextField user = shown(frame.getContentPane(), JTextField.class, f -> f.getColumns() == 20);
        edt(() -> user.setText("ewa"));
        click(button(frame.getContentPane(), palio.application.util.CommonsLanguage.getText("generics.apply")));
        // Filtering by a user who saved nothing leaves no rows. Filtering by "jan" again brings
        // back both.
        waitFor(() -> edt(() -> table.getRowCount() == 0));
        edt(() -> user.setText("jan"));
        click(button(frame.getContentPane(), palio.application.util.CommonsLanguage.getText("generics.apply")));
        waitFor(() -> edt(() -> table.getRowCount() == 2));

        write(frame, table, "versions.restore");
        // Restoring row 0 writes the first save's content back into the shop's body.
        waitFor(() -> "Pierwsza".equals(body(shop)));
    }

    @Test
    @Order(2)
    void aBranchTakesAVersionFromItsSourceAndALostOneSaysItCannotReachIt() throws Exception {
        MainFrame branchFrame = open("branch", branchPort);
        JTable table = versions(branchFrame, "versions.source.module-title");
        // Relies on the versions the first test left on the shop, reached through the branch's
        // version source.
        waitFor(() -> edt(() -> table.getRowCount() >= 2));
        // Before the take, the branch still holds the body from its own seeded script.
        assertEquals("Witaj, $getObjectParam(0)!", body(branch));
        // Taking row 0 copies the oldest shop version, the first save, into the branch.
        write(branchFrame, table, "versions.take");
        waitFor(() -> "Pierwsza".equals(body(branch)));

        MainFrame lostFrame = open("lost", lostPort);
        versions(lostFrame, "versions.source.module-title");
        // The lost instance's source rejects the password "zle", so its module shows this label
        // and the server logs a "Version source:" line.
        shown(lostFrame.getContentPane(), JLabel.class, l -> l.getText() != null && l.getText().contains("Cannot reach the version source"));
        assertTrue(TestServer.log().contains("Version source:"), TestServer.log());
    }
}
