/*
 * Starts an instance whose designer service listens on a free port, then reaches it over the
 * network as the designer application does. That is an OmeaEnvironment for the designer metadata,
 * connected through a DefaultClient whose authorization sends instance name, user and password.
 * The tests cover logins, reading pools with the designer's queries, per-type read limits, edits
 * reaching other clients and served pages, and a failing commit shown in the log window. Designer
 * actions run on the Swing event thread and are awaited by polling. All tests share one instance
 * and repository, so rows they add remain unless removed.
 */
package palio.listeners;

import static org.junit.jupiter.api.Assertions.*;
import static palio.application.Desktop.*;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.Instance;
import palio.TestServer;
import palio.application.log.CommonsLogger;
import palio.application.log.LogFrame;
import palio.application.log.LogViewer;
import palio.application.session.CommonsSession;
import palio.application.session.OmeaEnvironment;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.BOLikeContext;
import palio.connectors.SQLPalioConnector;
import palio.services.designer.PalioMetaData;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.net.Call;
import torn.omea.net.CallCases;
import torn.omea.net.Client;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.GenericClient;

/** The designer service of an instance started from XML, reached as the designer reaches it: an OmeaEnvironment over a DefaultClient. */
class DesignerServiceTest {

    /**
     * The designer port, picked free at start and used by every client built here.
     */
    static int port;
    static Instance instance;
    /**
     * The instance's data connector, used to seed and check repository tables directly, around the
     * designer service.
     */
    static SQLPalioConnector repository;

    @BeforeAll
    static void start() throws Exception {
        home();
        CommonsLogger.initialize();
        port = TestServer.freePort();
        // The admin element gives the admin account, and the designer element opens the designer
        // listener on the chosen port. REPOSITORY supplies the tables that the designer pools
        // read.
        TestServer.start("shop", TestServer.REPOSITORY + "<secure sid='example' algorithm='SHA-256'/>"
                + "<admin user='admin' password='tajne'/><designer name='designer' port='" + port + "'/>");
        instance = TestServer.instance("shop");
        repository = instance.getDataConnector();
    }

    static Client client(String target, String user, String password) {
        // Each client answers the server's authorization call with target instance, login and
        // password, in that order. The subscription callbacks do nothing.
        return new DefaultClient("127.0.0.1", port, 1, new GenericClient.Delegate() {
            public void subscriptionStarted() {
            }

            public void subscriptionFailed(OmeaException ex) {
            }

            public void authorization(Call call) throws OmeaException {
                call.say(new Object[]{target, user, password});
            }
        }, new DefaultTimeouts());
    }

    static OmeaEnvironment<CommonsSession> environment(String user, String password) {
        // Each environment connects through its own client, and so has its own login. The service
        // is reached under the palio.designer name.
        OmeaEnvironment<CommonsSession> environment = new OmeaEnvironment<>(PalioMetaData.getInstance(), "palio.designer", null);
        environment.connect(client("shop", user, password));
        return environment;
    }

    /**
     * Runs the query in the environment's context and returns the matching objects. Failures
     * surface as OmeaException.
     */
    static List<OmeaObject> select(OmeaEnvironment<?> environment, Query query) throws OmeaException {
        return environment.context().select(query).getObjects();
    }

    @Test
    void theAdminAndADesignerUserLogInAndOthersAreRefused() throws Exception {
        // A bare USER query returns the logged-in user object: AdminUser for the admin account,
        // and DesignerUser with its stored roles for other logins.
        assertInstanceOf(AdminUser.class, CallCases.query(client("shop", "admin", "tajne"), "palio.designer", new Object[]{"USER"}).call());
        DesignerUser jan = (DesignerUser) CallCases.query(client("shop", "jan", "jan"), "palio.designer", new Object[]{"USER"}).call();
        assertEquals("jan", jan.getLogin());
        assertTrue(jan.hasAnyRole("task-manager", "designer"));
        assertFalse(jan.hasAnyRole("versioner"));

        // A bad password does not throw from call. The exception is returned as the call's result
        // and cast here.
        OmeaException wrong = (OmeaException) CallCases.query(client("shop", "jan", "zle"), "palio.designer", new Object[]{"USER"}).call();
        assertTrue(wrong.getMessage().contains("Bad login or password"), wrong.getMessage());
        OmeaEnvironment<CommonsSession> unknown = new OmeaEnvironment<>(PalioMetaData.getInstance(), "palio.designer", null);
        // Connecting with an unknown instance name succeeds. The refusal only appears on the first
        // query.
        unknown.connect(client("nosuch", "admin", "tajne"));
        OmeaException refused = assertThrows(OmeaException.class, () -> select(unknown, Queries.all(unknown.pool("types"))));
        assertTrue(refused.getMessage().contains("Unknown instance nosuch"), refused.getMessage());
    }

    @Test
    void poolsAreReadWithTheDesignersQueries() throws Exception {
        repository.write("insert into p_objects (id, code, body, name, type_id) values (?, ?, ?, ?, ?)",
                new Object[]{50L, "lista", "<ul>$for(...)</ul> Lista", "Lista", 1L});
        repository.write("insert into p_tasks_groups (id, name) values (1, 'nocne')", null);
        repository.write("insert into p_tasks (id, name, group_id, object_id) values (1, 'bez grupy', null, 1), (2, 'w grupie', 1, 1)", null);
        repository.write("insert into p_history (id, element, login, change_date) values (1, 'objects:1', 'jan', ?), (2, 'objects:50', 'jan', ?)",
                new Object[]{Timestamp.valueOf("2026-01-10 10:00:00"), Timestamp.valueOf("2026-03-01 10:00:00")});
        OmeaEnvironment<CommonsSession> jan = environment("jan", "jan");

        assertEquals(repository.read("select id from p_objects", null).size(), select(jan, Queries.all(jan.pool("objects"))).size());
        OmeaObjectId examples = jan.pool("types").getObjectId(1L);
        // The two objects of type 1 include object 50, inserted above with type_id 1.
        assertEquals(2, select(jan, Queries.refAccess(jan.pool("objects"), "type", examples)).size());
        // Of the two inserted tasks, only the one with a null group_id matches accessNull, so
        // exactly one comes back.
        List<OmeaObject> ungrouped = select(jan, Queries.accessNull(jan.pool("tasks"), "group"));
        assertEquals(1, ungrouped.size());
        assertEquals("bez grupy", ungrouped.get(0).getAttribute("name"));

        // The content attribute, reached through an object's tag reference, is matched by isLike
        // against the body text. The last argument turns case sensitivity on or off, which is why
        // the uppercase pattern matches only when it is false.
        OmeaFunctionModel body = OmeaFunctions.attribute("content", OmeaFunctions.reference(jan.pool("objects"), "tag"));
        List<OmeaObject> lists = select(jan, Queries.isLike(body, "%Lista%", true));
        assertEquals(1, lists.size());
        assertEquals("lista", lists.get(0).getAttribute("code"));
        assertEquals(0, select(jan, Queries.isLike(body, "%LISTA%", true)).size());
        assertEquals(1, select(jan, Queries.isLike(body, "%LISTA%", false)).size());

        OmeaFunctionModel date = OmeaFunctions.attribute(jan.pool("history"), "date");
        // The two bounds admit the second history row and exclude the first, so the only match is
        // the change to objects:50.
        List<OmeaObject> february = select(jan, Queries.and(Queries.isAfterOrEqual(date, Timestamp.valueOf("2026-02-01 00:00:00")),
                Queries.isBeforeOrEqual(date, Timestamp.valueOf("2026-04-01 00:00:00"))));
        assertEquals(1, february.size());
        assertEquals("objects:50", february.get(0).getAttribute("element"));
    }

    @Test
    void aDesignerUserGrantedATypeReadsOnlyTheBodiesOfItsObjects() throws Exception {
        // Sets up one object in a new type and one in type 1, then adds a grant row (1, 1). The
        // bodies pool must then give the type 1 body but not the other. The finally block removes
        // all three kinds of rows, so later tests on the shared repository see no grant.
        repository.write("insert into p_types values (70, 'Ukryte', 'hidden', null, null)", null);
        repository.write("insert into p_objects (id, code, body, type_id) values (60, 'sekret', 'tajne', 70), (61, 'jawny', 'jawne', 1)", null);
        repository.write("insert into p_designer_users_types values (1, 1)", null);
        try {
            OmeaEnvironment<CommonsSession> jan = environment("jan", "jan");
            List<Object> bodies = new ArrayList<>();
            for (OmeaObject body : select(jan, Queries.all(jan.pool("bodies")))) {
                bodies.add(body.getAttribute("content"));
            }
            assertTrue(bodies.contains("jawne"), bodies.toString());
            assertFalse(bodies.contains("tajne"), bodies.toString());
        } finally {
            repository.write("delete from p_designer_users_types", null);
            repository.write("delete from p_objects where id in (60, 61)", null);
            repository.write("delete from p_types where id = 70", null);
        }
    }

    @Test
    void editsAreCommittedSentToOtherClientsAndServedByTheFront() throws Exception {
        OmeaEnvironment<CommonsSession> admin = environment("admin", "tajne");
        // A second client, logged in as another user, collects the IDs of every object changed by
        // commits. This shows whether the admin's changes reached it.
        OmeaEnvironment<CommonsSession> other = environment("jan", "jan");
        List<OmeaObjectId> noticed = new CopyOnWriteArrayList<>();
        other.context().addContextListener(new ContextListener() {
            public void contextOpened() {
            }

            public void contextClosed() {
            }

            public void transactionCommited(TransactionNotice notice) {
                noticed.addAll(notice.getChangedObjects());
            }
        });
        select(other, Queries.all(other.pool("globals")));
        // The global is inserted straight into the repository, so that the admin can later delete
        // it through the designer action.
        repository.write("insert into p_globals (name, value) values ('stara', '1')", null);

        BOLikeContext local = admin.sharedLocalContext();
        // A transitory object becomes a new row only after makePermanent. Its attributes, parent
        // reference and the body edit below all go out in one commitChanges.
        OmeaObject type = local.newTransitoryObject(Queries.all(admin.pool("types")));
        type.makePermanent();
        type.setAttribute("name", "Sklep");
        type.setAttribute("code", "shop");
        type.setReference("parent", admin.pool("types").getObjectId(1L));
        OmeaObjectId greeting = admin.pool("bodies").getObjectId(1L);
        local.getEditable(greeting).setAttribute("content", "Dzień dobry, $getObjectParam(0)!");
        local.commitChanges();
        // The committed type is read back from the repository. The front then serves the edited
        // greeting body with the request's name parameter substituted.
        assertEquals("Sklep", repository.readLine("select name from p_types where code = 'shop'")[0]);
        assertTrue(TestServer.get("/run?_Instance=shop&name=Ewa").body().contains("Dzień dobry, Ewa!"));

        // The action opens a modal dialog, so it is queued, and the test then finds the dialog,
        // fills its text field and clicks its first button.
        edtLater(() -> ActionBuilder.create_askForName(null, admin, "tasks-groups").invoke());
        JDialog ask = await(JDialog.class, d -> find(d.getContentPane(), JTextField.class, f -> true) != null);
        edt(() -> find(ask.getContentPane(), JTextField.class, f -> true).setText("poranne"));
        click(find(ask.getContentPane(), JButton.class, b -> true));
        waitFor(() -> repository.readLine("select count(*) from p_tasks_groups where name = 'poranne'")[0].toString().equals("1"));

        OmeaObjectId stara = admin.pool("globals").getObjectId("stara");
        // Deletion asks for confirmation with the text from locale(), which is how the dialog is
        // found. Its yes button is found by the label from the Swing dialogs resource bundle.
        edtLater(() -> ActionBuilder.delete_selected(null, admin, locale()).invoke(stara));
        click(button(dialog("usunąć stara?").getContentPane(), java.util.ResourceBundle.getBundle("torn/text/dialogs").getString("yes")));
        waitFor(() -> repository.read("select name from p_globals where name = 'stara'", null).isEmpty());

        // Commit notices reach other clients asynchronously, so the listener's list is polled
        // until all three changed objects have arrived. The other context then also holds the new
        // body.
        waitFor(() -> noticed.contains(type.getId()) && noticed.contains(greeting) && noticed.contains(stara));
        assertEquals("Dzień dobry, $getObjectParam(0)!", other.context().get(greeting).getAttribute("content"));
    }

    @Test
    void aCommitThatBreaksARuleFailsWholeAndIsShown() throws Exception {
        OmeaEnvironment<CommonsSession> admin = environment("admin", "tajne");
        BOLikeContext local = admin.sharedLocalContext();
        // The commit holds a new type and a new object reusing the code greeting, and it must fail
        // as a whole. Afterwards the type row is absent, and greeting still appears exactly once.
        // cancelChanges discards the failed local edits.
        OmeaObject type = local.newTransitoryObject(Queries.all(admin.pool("types")));
        type.makePermanent();
        type.setAttribute("name", "Pusty");
        type.setAttribute("code", "empty");
        OmeaObject copy = local.newTransitoryObject(Queries.all(admin.pool("objects")));
        copy.makePermanent();
        copy.setAttribute("code", "greeting");
        assertThrows(OmeaException.class, local::commitChanges);
        local.cancelChanges();
        assertTrue(repository.read("select id from p_types where code = 'empty'", null).isEmpty());
        assertEquals(1, repository.read("select id from p_objects where code = 'greeting'", null).size());

        int types = repository.read("select id from p_types", null).size();
        // Creating an empty type from the designer fails on the server. The error opens the log
        // window, whose first tree entry names the P_TYPES table, and the type count stays
        // unchanged.
        edtLater(() -> ActionBuilder.create_empty(null, admin, "types").invoke());
        LogFrame log = await(LogFrame.class, f -> true);
        TreeNode root = (TreeNode) find(log.getContentPane(), LogViewer.class, v -> true).getModel().getRoot();
        // The tree model is read on the event thread through edt, and polled until the error entry
        // appears.
        waitFor(() -> edt(() -> root.getChildCount()) > 0);
        assertTrue(edt(() -> root.getChildAt(0).getChildAt(0).toString()).contains("P_TYPES"));
        assertEquals(types, repository.read("select id from p_types", null).size());
    }

    /**
     * Texts for the designer actions. The confirmItemDeletion result is the dialog text that the
     * deletion test searches for.
     */
    static ActionLocale locale() {
        return new ActionLocale() {
            public String creation() {
                return "Nowy";
            }

            public String edition() {
                return "Edycja";
            }

            public String deletion() {
                return "Usuń";
            }

            public String confirmItemDeletion(String name) {
                return "usunąć " + name + "?";
            }

            public String confirmItemsDeletion() {
                return "usunąć wszystkie?";
            }
        };
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls up to 100 times with 50 ms pauses, about five seconds in all, then asserts once more.
     * A condition still false fails the test, and one that turned true during the last pause still
     * passes.
     */
    static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 100 && !check.ok(); i++) {
            Thread.sleep(50);
        }
        assertTrue(check.ok());
    }

    interface Action {
        Object run() throws Exception;
    }

    /** Runs what a button of the designer runs, on the event thread, without waiting for the dialogs it opens. */
    static void edtLater(Action action) {
        // Queued rather than awaited, because a modal dialog opened by the action would block
        // until the test clicked it. A checked exception is rethrown unchecked on the event
        // thread, not in the test thread.
        javax.swing.SwingUtilities.invokeLater(() -> {
            try {
                action.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
