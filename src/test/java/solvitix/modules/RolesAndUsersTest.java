/*
 * Drives the privileges and roles modules of a designer, and the designer users module of an admin
 * account named in the server's configuration. It then logs in as the user created there. Helpers
 * find items in lists, trees and popups through their cell renderers, compare the rendered title
 * and grey info text, and open further connections through the application menu's login dialog.
 * Each action is checked in the repository tables and then in the modules. The last test checks
 * that a user granted one type sees only that type's nodes and a fixed set of module buttons.
 */
package solvitix.modules;

import static org.junit.jupiter.api.Assertions.*;
import static palio.application.Desktop.*;
import static solvitix.Designer.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.application.gui.StandardFormFrame;
import palio.application.session.WorkspaceManager;
import palio.application.util.CommonsLanguage;
import solvitix.main.ApplicationMenu;
import solvitix.main.MainFrame;
import solvitix.util.Language;

import torn.stdframe.LoginDialog;

/**
 * The privileges and roles modules (job 4, as jan) and the designer users module (job 5, as admin, then as the
 * user created there) against a server started from XML.
 */
class RolesAndUsersTest {

    /**
     * The server's port, reused by logIn to find the frame of each further connection to the same
     * server.
     */
    static int port;
    /**
     * The first designer's frame, logged in at start. It is used by both tests and as the origin
     * of further logins.
     */
    static MainFrame jan;

    @BeforeAll
    static void start() throws Exception {
        port = server("<admin user='admin' password='tajne'/>");
        jan = designer(port);
    }

    /**
     * Whether a rendered list or tree cell shows the name: as its title or as the grey info after it (roles are
     * titled by their key, with the name as the info).
     */
    static boolean shows(Component rendered, String name) {
        // Matches the whole title or the whole info exactly, so a partial text never counts.
        return Arrays.asList(cell(rendered)).contains(name);
    }

    /** The title and the grey info of a rendered cell, without the renderer's HTML. */
    static String[] cell(Component rendered) {
        // The renderer must give a JLabel. Text before "<font" is the title, and text from it
        // onward is the info, both with tags stripped and trimmed. For example, "<html><b>12</b>
        // <font color=gray>Redaktor</font></html>" gives "12" and "Redaktor". With no font tag the
        // info is "".
        String text = ((JLabel) rendered).getText();
        int info = text.indexOf("<font");
        String title = (info < 0 ? text : text.substring(0, info)).replaceAll("<[^>]*>", "").trim();
        return new String[]{title, info < 0 ? "" : text.substring(info).replaceAll("<[^>]*>", "").trim()};
    }

    static boolean hasLabel(Component in, String text) {
        // False for a null or a non-container component, because instanceof is false for both.
        return in instanceof Container && find((Container) in, JLabel.class, l -> text.equals(l.getText())) != null;
    }

    /** The showing module split of the frame whose left part is headed by one title and its right part holds another. */
    static JSplitPane module(MainFrame frame, String left, String right) throws Exception {
        // Both titles are required. The privileges module puts privileges on the left and roles on
        // the right, and the roles module does the reverse, so one title alone would match both
        // modules.
        return shown(frame.getContentPane(), JSplitPane.class,
                s -> hasLabel(s.getLeftComponent(), left) && hasLabel(s.getRightComponent(), right));
    }

    static void open(MainFrame frame, String moduleKey) {
        click(button(frame.getContentPane(), Language.getText(moduleKey)));
    }

    /** Selects the list's item shown as the title, once it is there. */
    static void select(JList<?> list, String title) throws Exception {
        // The lookup and the selection run in one event thread call. The call returns whether the
        // item was found, so waitFor retries until the list holds it.
        waitFor(() -> edt(() -> {
            int i = index(list, title);
            if (i >= 0) {
                list.setSelectedIndex(i);
            }
            return i >= 0;
        }));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int index(JList list, String title) {
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (shows(list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false), title)) {
                return i;
            }
        }
        return -1;
    }

    /** The titles and infos of the tree's nodes, all expanded. */
    static List<String> treeTitles(JTree tree) throws Exception {
        // Must fully expand the tree first; each pass re-reads the row count, so children revealed
        // by one expansion are expanded in the same loop. Each row adds two entries, its title and
        // its info, which may be "".
        return edt(() -> {
            List<String> titles = new ArrayList<>();
            for (int row = 0; row < tree.getRowCount(); row++) {
                tree.expandRow(row);
            }
            for (int row = 0; row < tree.getRowCount(); row++) {
                titles.addAll(Arrays.asList(cell(tree.getCellRenderer().getTreeCellRendererComponent(tree,
                        tree.getPathForRow(row).getLastPathComponent(), false, false, true, row, false))));
            }
            return titles;
        });
    }

    static void selectTreeRow(JTree tree, String title) throws Exception {
        waitFor(() -> {
            int index = treeTitles(tree).indexOf(title);
            // Halving the list index gives the row, because each row adds two entries. For
            // example, index 3 is the info of row 1. Either a title or an info can therefore
            // select a row.
            int row = index < 0 ? -1 : index / 2;
            if (row >= 0) {
                edt(() -> tree.setSelectionRow(row));
            }
            return row >= 0;
        });
    }

    /** The list of the pair editor's popup, once shown with the given item. */
    static JList<?> popupList(String item) throws Exception {
        // Searches every window for a showing list inside a JPopupMenu that renders the item, and
        // returns the first one found.
        return found(() -> {
            for (Window window : Window.getWindows()) {
                JList<?> list = find(window, JList.class, l -> l.isShowing()
                        && SwingUtilities.getAncestorOfClass(JPopupMenu.class, l) != null && index(l, item) >= 0);
                if (list != null) {
                    return list;
                }
            }
            return null;
        });
    }

    static JMenuItem menuItem(MainFrame frame, String menu, String item) throws Exception {
        // Searches the menu bar for a menu and an item by text. If none matches, an AssertionError
        // is thrown from inside the event thread call.
        return edt(() -> {
            for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
                JMenu m = frame.getJMenuBar().getMenu(i);
                if (m != null && menu.equals(m.getText())) {
                    for (int j = 0; j < m.getItemCount(); j++) {
                        if (m.getItem(j) != null && item.equals(m.getItem(j).getText())) {
                            return m.getItem(j);
                        }
                    }
                }
            }
            throw new AssertionError("no menu item " + item);
        });
    }

    /** Opens a new connection from the frame's application menu and logs in through the login dialog. */
    static MainFrame logIn(MainFrame from, String login, String password) throws Exception {
        click(menuItem(from, Language.getText("app.menu"), Language.getText("app.new-connection")));
        LoginDialog dialog = await(LoginDialog.class, d -> true);
        edt(() -> {
            // The login field is the first text field that is not a password field. This condition
            // is needed because JPasswordField is a subclass of JTextField.
            find(dialog.getContentPane(), JTextField.class, f -> !(f instanceof JPasswordField)).setText(login);
            find(dialog.getContentPane(), JPasswordField.class, f -> true).setText(password);
        });
        click(button(dialog.getContentPane(), "OK"));
        // The new connection's frame is looked up by its login on the same server port.
        return frame(login, port);
    }

    @Test
    void aPrivilegeAndARoleAreCreatedLinkedInThePairEditorAndUnlinked() throws Exception {
        open(jan, "privs.module-title");
        JSplitPane privs = module(jan, Language.getText("privs.title"), Language.getText("roles.title"));
        click(button((Container) privs.getLeftComponent(), "Dodaj"));
        StandardFormFrame priv = formFrame(Language.getText("privs.create"));
        set(priv, "description", "Publikowanie stron");
        // Submitting without a name must be refused by quoting the name field, and p_privs must
        // stay empty.
        refused(priv, CommonsLanguage.getText("generics.name"), "select id from p_privs");
        set(priv, "name", "Publikacja");
        ok(priv);
        Object privId = key("select id from p_privs where name = 'Publikacja'");
        // The query has no WHERE clause, so the check relies on p_privs holding only this one row.
        assertEquals("Publikowanie stron", repository().readLine("select description from p_privs")[0]);

        open(jan, "roles.module-title");
        JSplitPane roles = module(jan, Language.getText("roles.title"), Language.getText("privs.title"));
        Container rolesList = (Container) roles.getLeftComponent();
        Container rolePrivs = (Container) roles.getRightComponent();
        click(button(rolesList, "Dodaj"));
        StandardFormFrame role = formFrame(Language.getText("roles.create"));
        set(role, "name", "Redaktor");
        ok(role);
        Object roleId = key("select id from p_roles where name = 'Redaktor'");

        AbstractButton add = button(rolePrivs, "Dodaj");
        // The add button stays disabled until a role is selected in the list.
        assertFalse(edt(add::isEnabled));
        select(find(rolesList, JList.class, l -> true), "Redaktor");
        waitFor(() -> edt(add::isEnabled));
        click(add);
        JList<?> popup = popupList("Publikacja");
        edt(() -> {
            popup.setSelectedIndex(index(popup, "Publikacja"));
            // Pressing Enter on the popup list takes the selected privilege as the pair to add.
            popup.dispatchEvent(new KeyEvent(popup, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED));
        });
        // Exactly one pair row, linking the new role and the new privilege.
        waitFor(() -> repository().read("select role_id, priv_id from p_roles_privs", null).size() == 1);
        Object[] pair = repository().readLine("select role_id, priv_id from p_roles_privs");
        assertEquals(roleId, pair[0]);
        assertEquals(privId, pair[1]);
        JTable linked = find(rolePrivs, JTable.class, t -> true);
        waitFor(() -> edt(() -> tableShows(linked, "Publikacja")));
        // Choosing an item closes the popup.
        assertFalse(edt(popup::isShowing));

        // the privileges module shows the same link from the privilege's side
        open(jan, "privs.module-title");
        privs = module(jan, Language.getText("privs.title"), Language.getText("roles.title"));
        select(find((Container) privs.getLeftComponent(), JList.class, l -> true), "Publikacja");
        JTable privRoles = find((Container) privs.getRightComponent(), JTable.class, t -> true);
        // a role's title is its key (the name is only the info of list cells), so the table shows the key
        waitFor(() -> edt(() -> privRoles.getRowCount() == 1 && tableShows(privRoles, String.valueOf(roleId))));

        open(jan, "roles.module-title");
        module(jan, Language.getText("roles.title"), Language.getText("privs.title"));
        // The link is selected in the roles module's table and removed there.
        selectRow(linked, "Publikacja");
        AbstractButton remove = button(rolePrivs, "Usuń");
        waitFor(() -> edt(remove::isEnabled));
        click(remove);
        waitFor(() -> repository().read("select role_id from p_roles_privs", null).isEmpty());
        waitFor(() -> edt(() -> !tableShows(linked, "Publikacja")));
        // Unlinking removes only the pair; the privilege and the role both stay.
        assertEquals(1, repository().read("select id from p_privs", null).size());
        assertEquals(1, repository().read("select id from p_roles", null).size());
    }

    @Test
    void theAdminCreatesAUserWithARoleAndAGrantedTypeAndThatUserSeesOnlyThem() throws Exception {
        // a second type, with an object, that the new user is not granted
        repository().execute("insert into p_types values(2, 'Ukryte', 'hidden', null, null)", null);
        repository().execute("insert into p_objects values(2, 'sekret', 'tajne', 'Sekret', null, 2)", null);

        MainFrame admin = logIn(jan, "admin", "tajne");
        open(admin, "users.module-title");
        JSplitPane users = module(admin, Language.getText("designer-users.title"), Language.getText("designer-roles.title"));
        Container usersList = (Container) users.getLeftComponent();
        JSplitPane details = (JSplitPane) users.getRightComponent();
        Container userRoles = (Container) details.getTopComponent();
        Container userTypes = (Container) details.getBottomComponent();

        click(button(usersList, "Dodaj"));
        StandardFormFrame create = formFrame(Language.getText("designer-users.create"));
        set(create, "login", "ewa", "firstName", "Ewa", "lastName", "Nowak", "password", "ewa123");
        ok(create);
        Object userId = key("select id from p_designer_users where login = 'ewa'");
        Object[] saved = repository().readLine("select first_name, last_name, password from p_designer_users where login = 'ewa'");
        assertEquals("Ewa", saved[0]);
        assertEquals("Nowak", saved[1]);
        assertNotNull(saved[2]);
        // The stored password bytes differ from the plain text's bytes.
        assertFalse(Arrays.equals("ewa123".getBytes(), (byte[]) saved[2]), "the password is stored masked");

        select(find(usersList, JList.class, l -> true), "ewa");
        AbstractButton addRole = button(userRoles, "Dodaj");
        waitFor(() -> edt(addRole::isEnabled));
        click(addRole);
        StandardFormFrame role = formFrame(Language.getText("designer-roles.create"));
        set(role, "systemId", "designer-readonly");
        ok(role);
        waitFor(() -> repository().read("select id from p_designer_roles where user_id = " + userId
                + " and system_id = 'designer-readonly'", null).size() == 1);
        JList<?> rolesList = find(userRoles, JList.class, l -> true);
        // Waits until the role list shows the new role's system id.
        waitFor(() -> edt(() -> index(rolesList, "designer-readonly") >= 0));

        JTree types = find(userTypes, JTree.class, t -> true);
        waitFor(() -> treeTitles(types).containsAll(List.of("Przykłady", "Ukryte")));
        selectTreeRow(types, "Przykłady");
        // Granting the selected type must write one user-type row for the new user and type key 1.
        click(button(userTypes, Language.getText("designer-users-types.add")));
        waitFor(() -> repository().read("select type_id from p_designer_users_types", null).size() == 1);
        Object[] granted = repository().readLine("select user_id, type_id from p_designer_users_types");
        assertEquals(userId, granted[0]);
        assertEquals(1L, ((Number) granted[1]).longValue());

        MainFrame ewa = logIn(admin, "ewa", "ewa123");
        // Three contexts are open: the first designer, the admin and the new user.
        assertEquals(3, WorkspaceManager.getAvailableContextCount());
        ApplicationMenu bar = find(ewa.getContentPane(), ApplicationMenu.class, b -> true);
        List<String> modules = edt(() -> {
            List<String> names = new ArrayList<>();
            for (Component c : bar.getComponents()) {
                if (c instanceof AbstractButton) {
                    names.add(((AbstractButton) c).getText());
                }
            }
            return names;
        });
        List<String> expected = new ArrayList<>();
        // The new user's module bar must show exactly these six module buttons, in this order.
        for (String key : new String[]{"objects", "pages", "privs", "roles", "tasks", "globals"}) {
            expected.add(Language.getText(key + ".module-title"));
        }
        assertEquals(expected, modules);
        assertFalse(modules.contains(Language.getText("project.module-title")));

        open(ewa, "objects.module-title");
        JTree tree = shown(ewa.getContentPane(), JTree.class, t -> true);
        waitFor(() -> treeTitles(tree).containsAll(List.of("Przykłady", "greeting")));
        // After the expected nodes appear, the test waits a further 300 ms before reading the tree
        // again. A node that arrives late would still be caught.
        Thread.sleep(300);
        List<String> seen = treeTitles(tree);
        assertFalse(seen.contains("Ukryte"), seen.toString());
        assertFalse(seen.contains("sekret"), seen.toString());

        // jan, granted no type, sees every type in the same module
        open(jan, "objects.module-title");
        JTree janTree = shown(jan.getContentPane(), JTree.class, t -> true);
        waitFor(() -> treeTitles(janTree).containsAll(List.of("Przykłady", "greeting", "Ukryte", "sekret")));
    }
}
