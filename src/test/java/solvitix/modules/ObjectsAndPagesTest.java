/*
 * Drives the objects and pages modules of one designer logged into one server, both shared by all
 * the tests in the class. Helpers open a module, find and select nodes in its tree, create types
 * and objects through the module forms, and edit and save object bodies. Each step is checked in
 * the repository tables and, where the content is served, through the front's /run page. Creating
 * and changing nodes is done through the Swing UI. Tree and component reads run through edt, and
 * asynchronous results are awaited with waitFor. The Finder wrapper drives the search window. The
 * tests build on the existing root type with key 1. Changes persist between tests, so each test
 * uses codes of its own.
 */
package solvitix.modules;

import static org.junit.jupiter.api.Assertions.*;
import static palio.application.Desktop.*;
import static solvitix.Designer.*;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.TestServer;
import palio.application.gui.StandardFormFrame;
import palio.application.log.LogFrame;
import palio.application.log.LogViewer;
import palio.application.util.CommonsLanguage;
import solvitix.main.MainFrame;
import solvitix.select.CategorizedSelectionFrame;
import solvitix.tools.search.ObjectsFinder;
import solvitix.util.Language;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;

/**
 * The objects and pages modules (job 3) of a designer logged in from its command line, against a server started
 * from XML: types, objects and their bodies, the front serving them, finding objects, cut and paste, pages.
 */
class ObjectsAndPagesTest {

    /**
     * The designer window is shared by every test. Types and objects created in one test stay in
     * the tree and the database for the tests that follow.
     */
    static MainFrame frame;

    @BeforeAll
    static void start() throws Exception {
        frame = designer(server(""));
    }

    // --- the module window

    /** A categorized module opened from the module bar: its tree on the left, the editor of the selected item on the right. */
    static class Module {
        /**
         * This is the split's parent rather than the split itself, so the module's buttons outside
         * the split can be found too.
         */
        final Container pane;
        final JTree tree;
        final Container editor;

        Module(JSplitPane split) {
            pane = split.getParent();
            // The first tree found in the left part, matched with no condition.
            tree = find((Container) split.getLeftComponent(), JTree.class, t -> true);
            editor = (Container) split.getRightComponent();
        }

        AbstractButton button(String text) {
            return palio.application.Desktop.button(pane, text);
        }
    }

    /**
     * Clicks the module's bar button, then waits for a showing split whose left part has both the
     * given title label and a tree. The title tells the objects module apart from the pages
     * module, which has the same layout.
     */
    static Module open(String module, String title) throws Exception {
        click(button(frame.getContentPane(), Language.getText(module)));
        return new Module(shown(frame.getContentPane(), JSplitPane.class, s -> s.getLeftComponent() instanceof Container
                && find((Container) s.getLeftComponent(), JLabel.class, l -> title.equals(l.getText())) != null
                && find((Container) s.getLeftComponent(), JTree.class, t -> true) != null));
    }

    static Module objects() throws Exception {
        return open("objects.module-title", Language.getText("objects.title"));
    }

    static Module pages() throws Exception {
        return open("pages.module-title", Language.getText("pages.title"));
    }

    /**
     * Turns a database key into the pool's object id. The key is taken as any Number, because
     * queries may return Integer or Long.
     */
    static OmeaObjectId id(String pool, Object key) {
        return session().palio().pool(pool).getObjectId(((Number) key).longValue());
    }

    /**
     * The inverse of id for ids from simple pools. It gives back the key stored in the repository
     * tables.
     */
    static Object keyOf(OmeaObjectId id) {
        return ((SimplePool.Id) id).getKey();
    }

    /** The tree path of the node, once the tree shows it (all rows expanded), or null. */
    static TreePath path(JTree tree, Object node) throws Exception {
        return edt(() -> pathOnEdt(tree, node));
    }

    /**
     * Must run on the event thread. Expanding a row adds its children as new rows, and getRowCount
     * is re-read on every pass, so one loop expands the tree to every depth. The second loop then
     * compares each row's last component with the node. It returns null if no row holds the node.
     */
    static TreePath pathOnEdt(JTree tree, Object node) {
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
        for (int row = 0; row < tree.getRowCount(); row++) {
            TreePath path = tree.getPathForRow(row);
            if (node.equals(path.getLastPathComponent())) {
                return path;
            }
        }
        return null;
    }

    /** Whether the tree shows the node as a child of the parent node. */
    static boolean under(JTree tree, Object node, Object parent) throws Exception {
        TreePath path = path(tree, node);
        // Checks only the direct parent shown in the tree, not any ancestor further up.
        return path != null && parent.equals(path.getParentPath().getLastPathComponent());
    }

    /**
     * Waits until the tree shows the node, selects its path, and returns only once the selection
     * reads back as that node. Later steps can then rely on the editor and the buttons for that
     * node.
     */
    static void select(JTree tree, Object node) throws Exception {
        waitFor(() -> path(tree, node) != null);
        edt(() -> tree.setSelectionPath(pathOnEdt(tree, node)));
        waitFor(() -> edt(() -> tree.getSelectionPath() != null && node.equals(tree.getSelectionPath().getLastPathComponent())));
    }

    /** Creates a type in the selected module's tree under the given type, through the module's form; its id. */
    static OmeaObjectId createType(Module module, OmeaObjectId parent, String name, String code) throws Exception {
        select(module.tree, parent);
        click(module.button(Language.getText("types.create")));
        StandardFormFrame form = formFrame(Language.getText("types.create"));
        assertEquals(parent, edt(() -> form.getForm().getField("parent")), "the form starts from the selected type");
        set(form, "name", name, "code", code);
        ok(form);
        // The code must be unique, because key is given a query that matches by code.
        OmeaObjectId type = id("types", key("select id from p_types where code = '" + code + "'"));
        waitFor(() -> under(module.tree, type, parent));
        return type;
    }

    /** Creates an object in the type through the module's form, then writes its body in the editor and saves it. */
    static OmeaObjectId createObject(Module module, OmeaObjectId type, String code, String body) throws Exception {
        select(module.tree, type);
        click(module.button(Language.getText("objects.create")));
        StandardFormFrame form = formFrame(Language.getText("objects.create"));
        assertEquals(type, edt(() -> form.getForm().getField("type")), "the form starts from the selected type");
        set(form, "code", code, "name", code.toUpperCase());
        ok(form);
        Object key = key("select id from p_objects where code = '" + code + "'");
        // Checks in P_OBJECTS that the form stored the object under the selected type.
        assertEquals(type, id("types", repository().readLine("select type_id from p_objects where id = " + key)[0]));
        OmeaObjectId object = id("objects", key);
        waitFor(() -> under(module.tree, object, type));
        // Selecting the new object loads its editor, which editBody and save then act on.
        select(module.tree, object);
        editBody(module, body);
        save(module, key, body);
        return object;
    }

    /** The body editor of the selected object (the editor's body tab, shown). */
    static JTextArea body(Module module) throws Exception {
        // Selecting the body tab makes it the one shown. Its component is a scroll pane whose view
        // is the body's text area.
        return edt(() -> {
            JTabbedPane tabs = find(module.editor, JTabbedPane.class, t -> true);
            int tab = tabs.indexOfTab(Language.getText("objects.body"));
            tabs.setSelectedIndex(tab);
            return (JTextArea) ((JScrollPane) tabs.getComponentAt(tab)).getViewport().getView();
        });
    }

    static String bodyText(Module module) throws Exception {
        JTextArea body = body(module);
        return edt(() -> body.getText());
    }

    static void editBody(Module module, String text) throws Exception {
        JTextArea body = body(module);
        // Waits until the area is enabled before setting the text, so the edit is made while the
        // editor accepts it.
        waitFor(() -> edt(body::isEnabled));
        edt(() -> body.setText(text));
    }

    /** Saves the editor with "Zapisz" and waits for the body in P_OBJECTS. */
    static void save(Module module, Object key, String body) throws Exception {
        // The save button is only awaited as enabled, so a save with no pending change would make
        // this wait fail. After the click, the method waits first for the database to hold the
        // body and then for the button to go disabled again. The next step therefore starts only
        // after the editor has committed.
        AbstractButton save = button(module.editor, CommonsLanguage.getText("editors.save"));
        waitFor(() -> edt(save::isEnabled));
        click(save);
        waitFor(() -> body.equals(repository().readLine("select body from p_objects where id = " + key)[0]));
        waitFor(() -> edt(() -> !save.isEnabled()));
    }

    static String front(Object page) throws Exception {
        // The page id is appended as given, so a Long from the repository and an int literal work
        // alike.
        return TestServer.get("/run?_Instance=shop&_PageID=" + page).body();
    }

    /** The texts of the log window's records and their lines. */
    static List<String> logged() throws Exception {
        // Walks the log viewer's model depth first, which visits children before their parents and
        // the root last. Each node is given as its toString. The root is part of the list, so a
        // log holding one record yields at least two texts.
        LogFrame log = await(LogFrame.class, f -> true);
        TreeModel records = find(log.getContentPane(), LogViewer.class, v -> true).getModel();
        return edt(() -> {
            List<String> texts = new ArrayList<>();
            for (java.util.Enumeration<?> e = ((DefaultMutableTreeNode) records.getRoot()).depthFirstEnumeration();
                    e.hasMoreElements();) {
                texts.add(String.valueOf(e.nextElement()));
            }
            return texts;
        });
    }

    @Test
    void aTypeUnderAnotherHoldsAnObjectWhoseEditedBodyTheFrontServesAndNoTypeBecomesItsOwnChild() throws Exception {
        Module objects = objects();
        // The type with key 1 is already in the server's data; the test further down reads its
        // name as "Przykłady".
        OmeaObjectId examples = id("types", 1L);
        OmeaObjectId shop = createType(objects, examples, "Sklep", "shop");
        Object shopKey = keyOf(shop);
        // The new type's parent_id must be the key of the type it was created under.
        assertEquals(1L, ((Number) repository().readLine("select parent_id from p_types where id = " + shopKey)[0]).longValue());

        OmeaObjectId footer = createObject(objects, shop, "stopka", "<p>Stopka sklepu</p>");
        Object footerKey = keyOf(footer);

        // a page calling the object by its code, as page 1 of the example calls greeting
        repository().execute("insert into p_pages(id, code, body) values(901, 'z_stopka', '<div>$object(\"stopka\")</div>')", null);
        assertTrue(front(901).contains("<div><p>Stopka sklepu</p></div>"), front(901));

        editBody(objects, "<p>Stopka, wersja 2</p>");
        save(objects, footerKey, "<p>Stopka, wersja 2</p>");
        // The front is polled until it serves the new body, then asserted to no longer serve the
        // old one.
        waitFor(() -> front(901).contains("<div><p>Stopka, wersja 2</p></div>"));
        assertFalse(front(901).contains("Stopka sklepu"));

        // Save checks the form first: an empty code is refused with the form's message, then the edit is cancelled
        JTextField code = edt(() -> {
            JTabbedPane tabs = find(objects.editor, JTabbedPane.class, t -> true);
            tabs.setSelectedIndex(tabs.indexOfTab(CommonsLanguage.getText("generics.properties")));
            return find((Container) tabs.getSelectedComponent(), JTextField.class, f -> true);
        });
        // The log is cleared before each expected message, so a match can only come from the step
        // that follows.
        edt(() -> LogFrame.getInstance().clear());
        edt(() -> code.setText(""));
        click(button(objects.editor, CommonsLanguage.getText("editors.save")));
        // The refusal quotes the code field's label, and that label is what is matched.
        waitFor(() -> logged().stream().anyMatch(t -> t.contains("\"" + CommonsLanguage.getText("generics.code") + "\"")));
        edt(() -> LogFrame.getInstance().setVisible(false));
        // The refused save left the code in the database as it was.
        assertEquals("stopka", repository().readLine("select code from p_objects where id = " + footerKey)[0]);
        click(button(objects.editor, CommonsLanguage.getText("editors.cancel")));
        waitFor(() -> edt(() -> "stopka".equals(code.getText())));

        // saved on leaving the object, a commit that fails (a code already taken) keeps the object and its edit
        edt(() -> code.setText("greeting"));
        edt(() -> LogFrame.getInstance().clear());
        // The selection is posted with invokeLater rather than run through edt. Leaving the edited
        // object raises the save confirmation, which confirm then answers. Running the selection
        // through edt would make the test wait on that dialog.
        SwingUtilities.invokeLater(() -> objects.tree.setSelectionPath(pathOnEdt(objects.tree, shop)));
        confirm(CommonsLanguage.getText("editors.save-confirm"), "yes");
        // Greater than one means the root plus at least one record.
        waitFor(() -> logged().size() > 1);
        edt(() -> LogFrame.getInstance().setVisible(false));
        // After the failed commit the tree selection stays on the object, and its unsaved code is
        // kept in the field.
        assertEquals(footer, edt(() -> objects.tree.getSelectionPath().getLastPathComponent()));
        assertEquals("greeting", edt(() -> code.getText()));
        click(button(objects.editor, CommonsLanguage.getText("editors.cancel")));
        waitFor(() -> edt(() -> "stopka".equals(code.getText())));

        // a type cannot become its own child, nor a child of its child
        select(objects.tree, examples);
        AbstractButton edit = objects.button(Language.getText("types.edit"));
        waitFor(() -> edt(edit::isEnabled));
        // First the type is set as its own parent, then as a child of its child shop. Each attempt
        // must log the circular dependency message, leave the form open until it is cancelled, and
        // change nothing in the database or the tree.
        for (OmeaObjectId parent : new OmeaObjectId[]{examples, shop}) {
            click(edit);
            StandardFormFrame form = formFrame(Language.getText("types.edit"));
            assertEquals("Przykłady", edt(() -> form.getForm().getField("name")));
            edt(() -> LogFrame.getInstance().clear());
            set(form, "parent", parent);
            ok(form);
            waitFor(() -> logged().stream().anyMatch(t -> t.contains(CommonsLanguage.getText("misc.circular-dependency"))));
            edt(() -> LogFrame.getInstance().setVisible(false));
            assertTrue(form.isShowing());
            click(button(form.getContentPane(), CommonsLanguage.getText("generics.cancel")));
            waitFor(() -> !form.isShowing());
            // The root type keeps a null parent_id.
            assertNull(repository().readLine("select parent_id from p_types where id = 1")[0]);
            assertEquals(1L, ((Number) repository().readLine("select parent_id from p_types where id = " + shopKey)[0]).longValue());
            assertTrue(under(objects.tree, shop, examples));
        }

        // nor by cutting it and pasting it into its child
        select(objects.tree, examples);
        AbstractButton cut = objects.button(CommonsLanguage.getText("copy-paste.cut"));
        AbstractButton paste = objects.button(CommonsLanguage.getText("copy-paste.paste"));
        waitFor(() -> edt(cut::isEnabled));
        click(cut);
        select(objects.tree, shop);
        waitFor(() -> edt(paste::isEnabled));
        edt(() -> LogFrame.getInstance().clear());
        click(paste);
        waitFor(() -> logged().stream().anyMatch(t -> t.contains(CommonsLanguage.getText("misc.circular-dependency"))));
        edt(() -> LogFrame.getInstance().setVisible(false));
        assertNull(repository().readLine("select parent_id from p_types where id = 1")[0]);
        assertEquals(1L, ((Number) repository().readLine("select parent_id from p_types where id = " + shopKey)[0]).longValue());
        // The object keeps the shop type as its type, and the tree still shows it there.
        assertEquals(shopKey, repository().readLine("select type_id from p_objects where id = " + footerKey)[0]);
        assertTrue(under(objects.tree, shop, examples));
        assertTrue(under(objects.tree, footer, shop));
    }

    /** The finder's window, its found objects and its status line. */
    static final class Finder {
        /**
         * The finder window passed to the constructor.
         */
        final ObjectsFinder frame;
        final JTree tree;

        Finder(ObjectsFinder frame) {
            this.frame = frame;
            // The tree that shows the found objects: the first JTree in the window.
            this.tree = find(frame.getContentPane(), JTree.class, t -> true);
        }

        /** Searches for the text (case option as given) and waits for exactly the expected objects. */
        void search(String text, boolean caseSensitive, OmeaObjectId... expected) throws Exception {
            // The found set is compared as a Set, so order does not matter. With no ids given, the
            // search must find nothing.
            Set<Object> wanted = new HashSet<>(List.of(expected));
            edt(() -> {
                find(frame.getContentPane(), JTextField.class, f -> true).setText(text);
                find(frame.getContentPane(), JCheckBox.class, c -> true).setSelected(caseSensitive);
                palio.application.Desktop.button(frame.getContentPane(), Language.getText("objects.find-frame.search")).doClick();
            });
            // The expected status carries the count of expected objects, for example "2" for note
            // and coupon.
            String status = Language.getText("objects.find-frame.objects-found", Integer.toString(expected.length));
            // Waits for both the found set and the status line, then sleeps 300 ms and asserts
            // both again. A result that is still changing after it first matched then fails the
            // check.
            waitFor(() -> found().equals(wanted) && status.equals(status()));
            Thread.sleep(300);
            assertEquals(wanted, found(), text);
            assertEquals(status, status());
        }

        Set<Object> found() throws Exception {
            return edt(() -> {
                Set<Object> found = new HashSet<>();
                collect(tree.getModel(), tree.getModel().getRoot(), found);
                return found;
            });
        }

        /**
         * Walks the tree model rather than the rows, so nodes under collapsed parents count as
         * well. Only ids from the "objects" pool are collected, so type nodes are skipped while
         * their children are still visited.
         */
        private static void collect(TreeModel model, Object node, Set<Object> found) {
            for (int i = 0; i < model.getChildCount(node); i++) {
                Object child = model.getChild(node, i);
                if (child instanceof OmeaObjectId && "objects".equals(((OmeaObjectId) child).getPool().getId())) {
                    found.add(child);
                }
                collect(model, child, found);
            }
        }

        /**
         * The status message formatted with an empty count and then trimmed serves as a prefix. It
         * matches the label whatever count it shows, as long as the count comes after that prefix.
         */
        String status() throws Exception {
            return edt(() -> find(frame.getContentPane(), JLabel.class,
                    l -> l.getText() != null && l.getText().startsWith(Language.getText("objects.find-frame.objects-found", "").trim())).getText());
        }

        /** Double-clicks the found object in the finder's tree. */
        void open(OmeaObjectId object) throws Exception {
            // Dispatches one MOUSE_CLICKED event with a click count of 2. The point is 2 pixels
            // into the cell's bounds and halfway down them. No press or release is sent, so only
            // listeners for clicked events react. The lambda returns null only to give edt a
            // value.
            waitFor(() -> path(tree, object) != null);
            edt(() -> {
                Rectangle cell = tree.getPathBounds(pathOnEdt(tree, object));
                tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                        InputEvent.BUTTON1_DOWN_MASK, cell.x + 2, cell.y + cell.height / 2, 2, false, MouseEvent.BUTTON1));
                return null;
            });
        }
    }

    @Test
    void objectsAreFoundByTextWithTheCaseOptionAndUnsavedEditsAndAFoundOneIsSelectedAndMovedByCutAndPaste() throws Exception {
        Module objects = objects();
        OmeaObjectId examples = id("types", 1L);
        OmeaObjectId promotions = createType(objects, examples, "Promocje", "promotions");
        // Both bodies contain "zima", once in upper case and once in lower case, so the case
        // option splits the results.
        OmeaObjectId note = createObject(objects, promotions, "notka", "Rabat ZIMA");
        OmeaObjectId coupon = createObject(objects, promotions, "kupon", "zima trwa");
        Object noteKey = keyOf(note);
        Object couponKey = keyOf(coupon);

        click(objects.button(Language.getText("objects.find")));
        Finder finder = new Finder(await(ObjectsFinder.class, f -> true));
        // Ignoring case finds both objects. With case on, "zima" finds only "zima trwa" and "ZIMA"
        // finds only "Rabat ZIMA".
        finder.search("zima", false, note, coupon);
        finder.search("zima", true, coupon);
        finder.search("ZIMA", true, note);

        // an unsaved edit of notka's body: its saved text is no longer found, its unsaved one is
        select(objects.tree, note);
        // The body is changed in the editor but not saved, so the finder must search the unsaved
        // text.
        editBody(objects, "Rabat LATO");
        finder.search("zima", false, coupon);
        finder.search("lato", false, note);
        // A case-sensitive search for "lato" finds nothing, because the unsaved text has "LATO".
        finder.search("lato", true);
        assertEquals("Rabat ZIMA", repository().readLine("select body from p_objects where id = " + noteKey)[0]);
        AbstractButton cancel = button(objects.editor, CommonsLanguage.getText("editors.cancel"));
        waitFor(() -> edt(cancel::isEnabled));
        click(cancel);
        // Cancelling restores the saved body in the editor.
        waitFor(() -> "Rabat ZIMA".equals(bodyText(objects)));

        // selecting a found object selects it in the module, with its body in the editor
        finder.search("trwa", false, coupon);
        // Opening the found object must select it in the module tree and load its body.
        finder.open(coupon);
        waitFor(() -> edt(() -> objects.tree.getSelectionPath() != null
                && coupon.equals(objects.tree.getSelectionPath().getLastPathComponent())));
        waitFor(() -> "zima trwa".equals(bodyText(objects)));
        edt(() -> finder.frame.setVisible(false));

        // cut kupon and paste it into Przykłady
        AbstractButton cut = objects.button(CommonsLanguage.getText("copy-paste.cut"));
        AbstractButton paste = objects.button(CommonsLanguage.getText("copy-paste.paste"));
        waitFor(() -> edt(cut::isEnabled));
        click(cut);
        // Paste becomes enabled after the cut while the object is still selected. The test checks
        // it again once the target type is selected.
        waitFor(() -> edt(paste::isEnabled));
        select(objects.tree, examples);
        waitFor(() -> edt(paste::isEnabled));
        click(paste);
        waitFor(() -> ((Number) repository().readLine("select type_id from p_objects where id = " + couponKey)[0]).longValue() == 1L);
        waitFor(() -> under(objects.tree, coupon, examples));
        assertTrue(under(objects.tree, note, promotions));
        assertEquals("zima trwa", repository().readLine("select body from p_objects where id = " + couponKey)[0]);
        // Only one row has the code, so the object was moved and not copied.
        assertEquals(1, repository().read("select id from p_objects where code = 'kupon'", null).size());
    }

    @Test
    void aPageWithAnObjectAsItsBodyIsCreatedAndTheFrontServesItsBody() throws Exception {
        Module objects = objects();
        OmeaObjectId examples = id("types", 1L);
        OmeaObjectId offer = createObject(objects, examples, "oferta", "<h2>Oferta dnia: herbata</h2>");
        Object offerKey = keyOf(offer);

        Module pages = pages();
        select(pages.tree, examples);
        click(pages.button(Language.getText("pages.create")));
        StandardFormFrame form = formFrame(Language.getText("pages.create"));
        // The form starts from the type selected in the pages tree.
        assertEquals(examples, edt(() -> form.getForm().getField("type")));
        set(form, "code", "oferta_dnia", "name", "Oferta dnia");

        // the body object is chosen in the selection window of the form's body field: its type, then the object
        List<AbstractButton> choosers = new ArrayList<>();
        // Collects the "..." buttons in component order. Of the two expected, the second is taken
        // to belong to the body field.
        edt(() -> collectChoosers(form.getContentPane(), choosers));
        assertEquals(2, choosers.size(), "the type and body fields have choice buttons");
        click(choosers.get(1));
        CategorizedSelectionFrame choose = await(CategorizedSelectionFrame.class, f -> true);
        assertEquals(Language.getText("objects.select"), choose.getTitle());
        select(find(choose.getContentPane(), JTree.class, t -> true), examples);
        JList<?> list = find(choose.getContentPane(), JList.class, l -> true);
        // The search and the selection happen in one event thread call, retried until the object
        // appears in the list once its type is chosen.
        waitFor(() -> edt(() -> {
            for (int i = 0; i < list.getModel().getSize(); i++) {
                if (offer.equals(list.getModel().getElementAt(i))) {
                    list.setSelectedIndex(i);
                    return true;
                }
            }
            return false;
        }));
        click(button(choose.getContentPane(), CommonsLanguage.getText("generics.ok")));
        // The body field then holds the chosen object's id.
        waitFor(() -> offer.equals(edt(() -> form.getForm().getField("body"))));
        ok(form);

        Object pageKey = key("select id from p_pages where code = 'oferta_dnia'");
        // The page row must record the name, the root type's key and the key of the body object.
        Object[] saved = repository().readLine("select name, type_id, body_id from p_pages where id = " + pageKey);
        assertEquals("Oferta dnia", saved[0]);
        assertEquals(1L, ((Number) saved[1]).longValue());
        assertEquals(offerKey, saved[2]);
        OmeaObjectId page = id("pages", pageKey);
        waitFor(() -> under(pages.tree, page, examples));

        assertTrue(front(pageKey).contains("<h2>Oferta dnia: herbata</h2>"), front(pageKey));

        // a new body of the object is the page's new body
        objects = objects();
        select(objects.tree, offer);
        editBody(objects, "<h2>Oferta dnia: kawa</h2>");
        save(objects, offerKey, "<h2>Oferta dnia: kawa</h2>");
        // The front is polled until the page shows the object's new body.
        waitFor(() -> front(pageKey).contains("<h2>Oferta dnia: kawa</h2>"));
    }

    /**
     * Recurses through the components depth first, but does not recurse into a button that
     * matches. String.valueOf turns a null button text into "null", so such a button simply does
     * not match.
     */
    static void collectChoosers(Container in, List<AbstractButton> found) {
        for (java.awt.Component c : in.getComponents()) {
            if (c instanceof AbstractButton && "...".equals(String.valueOf(((AbstractButton) c).getText()).trim())) {
                found.add((AbstractButton) c);
            } else if (c instanceof Container) {
                collectChoosers((Container) c, found);
            }
        }
    }
}
