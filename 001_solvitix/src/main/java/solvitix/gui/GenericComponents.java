/*
 * Builds shared selector widgets for designer modules: list and table selectors over one pool
 * sorted by title, a split master and detail cascade, a history popup, and tree auto-expansion.
 * The list and table selectors take their display content from the environment's facade for the
 * set's pool through contentOf. They sort by that content's title slot through sortKey, falling
 * back to each element's string form. The cascade pairs a master selector with a CascadeHandler
 * that filters the detail item set by the category selected in the master.
 */
package solvitix.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import solvitix.main.ModuleManager;
import solvitix.modules.projects.ProjectManager;
import solvitix.project.PalioEnvironment;
import solvitix.project.Session;
import solvitix.util.Language;
import solvitix.util.PalioType;

import palio.application.Home;
import palio.application.config.Configuration;
import palio.application.gui.CommonList;
import palio.application.gui.CommonTable;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;
import palio.application.util.Utils;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.ComponentFactory;
import torn.omea.gui.OmeaPoolSpace;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.SelectorPopupHandler;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.swing.SwingModels;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.util.Disposable;
import torn.util.Disposables;

/**
 * Wspolne komponenty projektanta: selektory list, tabel i kaskad, menu historii.
 */
public class GenericComponents {
	/** Ustawienia udogodnien (np. "auto-expand-category-trees-enabled"). */
	public static final Configuration facilitiesPreferences = Home.getGlobalConfiguration();

	/**
	 * Rozwija cale drzewo, gdy zostanie pokazane i gdy zbior jego elementow
	 * zostanie wczytany.
	 */
	public static void expandAllAfterFirstExposition(final JTree tree, OmeaObjectSetModel items) {
		// Utils handles the first display; the second step repeats the expansion once the item set
		// reports that it is ready.
		Utils.expandAllAfterFirstExposition(tree);
		OmeaModels.invokeWhenReady(items, new Runnable() {
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// getRowCount is read again on every pass, so rows revealed by expanding a
						// node are visited too and every level ends up open.
						for (int row = 0; row < tree.getRowCount(); row++)
							tree.expandRow(row);
					}
				});
			}
		}, null);
	}

	/**
	 * Menu kontekstowe "pokaz historie" zaznaczonego elementu (w module
	 * projektow sesji).
	 */
	public static SelectorPopupHandler createShowElementHistoryPopupHandler(final Session session, final Selector selector) {
		return new SelectorPopupHandler() {
			public JPopupMenu createPopupMenu(Object object) {
				// The object the popup was opened on takes priority over the current selection;
				// anything that is not an object id gets no menu (null).
				final Object item = object != null ? object : selector.getSelectedItem();
				if (!(item instanceof OmeaObjectId))
					return null;
				JMenuItem show = new JMenuItem(Language.getText("history.show"));
				show.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The project manager module of this session is opened when the item is
						// chosen, then asked to show that element's history.
						ProjectManager manager = (ProjectManager) ModuleManager.openModule(session, "PROJECT_MANAGER");
						manager.showElementHistory((OmeaObjectId) item);
					}
				});
				JPopupMenu menu = new JPopupMenu();
				menu.add(show);
				return menu;
			}
		};
	}

	/**
	 * Selektor listy (JList) elementow jednej puli, posortowanych wg tytulu.
	 *
	 * @param framed
	 *            panel z obramowaniem stanu wczytywania (inaczej sam panel
	 *            przewijany)
	 */
	public static Selector createDefaultListSelector(PalioEnvironment env, ObjectSetModel items, boolean framed) {
		ObjectContentModel content = contentOf(env, items);
		// Items are sorted ascending by the sortKey function, so without facade content the list
		// is ordered by each element's string form.
		ObjectListModel list = new SetBasedListModel(items, sortKey(content), Comparators.default_ascending);

		CommonList jList = new CommonList(SwingModels.createList(list, content));
		jList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jList.setCellRenderer(env.listCellRenderer());

		// Without a content model the list alone reports transfer state; otherwise the list and
		// the content loading are combined.
		ObjectTransferModel transfers = content == null ? list : OmeaModels.compoundTransferModels(list, content);
		JComponent pane = new JScrollPane(jList);
		// Only a framed selector shows loading state and transfer errors; otherwise the bare
		// scroll pane is the selector's pane.
		if (framed) {
			pane = new ObjectTransferBorder(pane, transfers);
			Messages.showTransferErrors(pane, transfers);
		}
		return new ListSelector(jList, pane, list, items);
	}

	/**
	 * Selektor tabeli (ikona, nazwa) elementow jednej puli.
	 */
	public static Selector createPalioTableSelector(PalioEnvironment env, OmeaObjectSetModel set, boolean multipleSelection, boolean autoSelection) {
		ObjectContentModel content = contentOf(env, set);
		ObjectListModel list = new SetBasedListModel(set, sortKey(content), Comparators.default_ascending);
		ColumnsConfiguration columns = new ColumnsConfiguration(new ColumnsConfiguration.Column[] {
			new ColumnsConfiguration.Column("icon", "", 20, 20, 20),
			new ColumnsConfiguration.Column("title", CommonsLanguage.getText("generics.name")),
		});

		CommonTable table = new CommonTable(list, content, columns);
		// The table uses the same title sort as the list selector, is always framed, and passes
		// autoSelection straight to the TableSelector.
		table.setSelectionMode(multipleSelection ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);

		ObjectTransferModel transfers = content == null ? list : OmeaModels.compoundTransferModels(list, content);
		ObjectTransferBorder pane = new ObjectTransferBorder(new JScrollPane(table), transfers);
		Messages.showTransferErrors(pane, transfers);

		TableSelector selector = new TableSelector(table, pane, list, set);
		selector.setAutoSelectionEnabled(autoSelection);
		return selector;
	}

	/**
	 * Kategorie nad elementami: wybor = wybor elementu, handler sledzi wybor
	 * kategorii.
	 */
	public static Selector createVerticallySplitCascadeSelector(Selector master, Selector detail, SelectedObjectListener handler) {
		// The handler is called once with the master's current selection right away, so the detail
		// filter matches the master before the user selects anything.
		master.addObjectSelectionListener(handler);
		handler.selectedObjectChanged(null, master.getSelectedItem());

		JSplitPane split = Swing.splitVertical(master.getPane(), detail.getPane());
		// A resize weight of 0.5 shares extra height equally between the master and the detail.
		split.setResizeWeight(0.5);
		split.setPreferredSize(new Dimension(300, 450));
		// The returned selector is the detail one with its pane swapped for the split, so its
		// selection is the detail's selection.
		return ComponentFactory.replaceSelectorPane(detail, split);
	}

	/**
	 * Filtruje elementy do typu (kategorii) wybranego w selektorze, na ktorym
	 * zostanie zarejestrowany; po zamknieciu okna (disposables) przestaje.
	 */
	public static SelectedObjectListener genericCascadeHandler(PalioEnvironment env, SimpleSetModel items, Disposables disposables) {
		CascadeHandler handler = new CascadeHandler(items);
		// Registering with disposables means disposing the owner stops the filtering and resets
		// the item set's filter.
		disposables.add(handler);
		return handler;
	}

	/**
	 * Holds the item set whose filter follows the master selection; after dispose, later selection
	 * events are ignored.
	 */
	private static final class CascadeHandler implements SelectedObjectListener, Disposable {
		private final SimpleSetModel items;
		private boolean disposed = false;

		CascadeHandler(SimpleSetModel items) {
			this.items = items;
		}

		public void selectedObjectChanged(Object previous, Object next) {
			if (disposed)
				return;
			if (next instanceof OmeaObjectId)
				items.setFilter(Queries.refAccess(items.getPool(), "type", (OmeaObjectId) next));
			else
				items.setEmptyFilter();
		}

		public void dispose() {
			disposed = true;
			items.setEmptyFilter();
		}
	}

	/** Model zawartosci listy fasady puli elementow zbioru (null, gdy nieznana). */
	private static ObjectContentModel contentOf(PalioEnvironment env, ObjectSetModel items) {
		// Only pool-backed sets can have a facade; other spaces give no content, and so does a
		// pool without a facade.
		if (!(items.getSpace() instanceof OmeaPoolSpace))
			return null;
		PalioType facade = env.facade(((OmeaPoolSpace) items.getSpace()).getPool().getId());
		return facade == null ? null : facade.contentForList();
	}

	private static ObjectFunctionModel sortKey(ObjectContentModel content) {
		// A content model without a "title" slot also falls back to ordering by each element's
		// string form.
		ObjectFunctionModel title = content == null ? null : content.extractSlot("title");
		return title != null ? title : Functions.toString(Functions.same(Object.class));
	}
}
