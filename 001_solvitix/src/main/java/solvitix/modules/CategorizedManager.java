/*
 * Presents one item pool and the "types" category pool as a single tree, in which items hang under
 * their category and categories under their parent, next to an editor for the selected item. The
 * constructor builds a compound set, a parent function and a content model over both pools, wraps
 * them in a tree selector, and wires the selection to the editor. Tree actions create categories
 * and items preset to the selected category, edit categories and delete either kind. PasteHook
 * moves or copies nodes between categories in the shared local context and commits once per paste.
 * Subclasses supply the property form through createForm.
 */
package solvitix.modules;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JScrollPane;
import javax.swing.tree.TreePath;

import solvitix.gui.GenericComponents;
import solvitix.gui.MenuFactory;
import solvitix.main.Module;
import solvitix.project.PalioEnvironment;
import solvitix.project.Session;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Language;
import solvitix.util.PalioType;

import palio.application.editors.EditorModule;
import palio.application.editors.Editors;
import palio.application.gui.CommonTree;
import palio.application.gui.FormUtils;
import palio.application.gui.CopyPasteHandler;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.CommonsLanguage;
import palio.application.util.FormSetup;
import palio.application.util.Messages;
import palio.application.util.Utils;

import torn.dynamic.Factory;
import torn.gui.form.FieldValidationException;
import torn.gui.form.FlowFormLayout;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.models.CompoundSetModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.models.trees.SetBasedTreeModel;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TreeSelector;
import torn.omea.gui.selectors.VetoableSelectedObjectListener;
import torn.util.VetoException;

/**
 * Modul elementow puli z kategoriami (referencja "type"): drzewo kategorii z ich elementami,
 * tworzenie, edycja kategorii, usuwanie, wycinanie/kopiowanie/wklejanie miedzy kategoriami
 * i edytor zaznaczonego elementu.
 */
public abstract class CategorizedManager extends Module {
	protected final PalioEnvironment env;
	protected final PalioType items;

	private final ObjectTreeModel tree;
	private final TreeSelector treeSelector;
	private final Selector selector;
	private final CopyPasteHandler copyPaste;
	private final Editor editor;

	protected CategorizedManager(Session session, String id, PalioType items) {
		super(session, id, Language.getText(items.type() + ".module-title"));
		this.env = session.palio();
		this.items = items;

		// The tree's node set is the union of all categories and all items of this pool.
		ObjectSetModel all = new CompoundSetModel(new ObjectSetModel[] {(ObjectSetModel) env.all("types"), (ObjectSetModel) env.all(items.type())});
		// A node's parent comes from whichever function fits its pool: an item's "type" reference
		// or a category's "parent" reference.
		ObjectFunctionModel parent = Functions.compound(items.reference("type"), env.types.reference("parent"));
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(Spaces.union(items.space(), env.types.space()));
		// Items are titled by code and categories by name, with the other attribute as extra info;
		// siblings are sorted ascending by this title.
		content.add("title", Functions.compound(items.attribute("code"), env.types.attribute("name")));
		content.add("info", Functions.compound(items.attribute("name"), env.types.attribute("code")));
		tree = new SetBasedTreeModel(all, parent, content.extractSlot("title"), Comparators.default_ascending);

		CommonTree jTree = new CommonTree(tree, content);
		jTree.setShowsRootHandles(true);
		jTree.setRootVisible(false);
		jTree.setCellRenderer(env.treeCellRenderer());
		// The preference defaults to true, so category trees expand once shown unless the
		// preference is turned off.
		if (GenericComponents.facilitiesPreferences.getBoolean("auto-expand-category-trees-enabled", true))
			GenericComponents.expandAllAfterFirstExposition(jTree, env.all("types"));

		ObjectTransferModel transfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[] {content, tree});
		treeSelector = new TreeSelector(jTree, new ObjectTransferBorder(new JScrollPane(jTree), transfers), tree, all);
		Messages.showTransferErrors(treeSelector.getPane(), transfers);
		treeSelector.setPopupHandler(GenericComponents.createShowElementHistoryPopupHandler(session, treeSelector));
		copyPaste = new CopyPasteHandler(jTree, new PasteHook());

		// createEditor calls the abstract createForm while this constructor is still running, so a
		// subclass override sees its own fields not yet assigned.
		editor = createEditor(treeSelector);
		// Selecting an item starts editing it; selecting a category or nothing stops the editor.
		treeSelector.addObjectSelectionListener(new SelectedObjectListener() {
			public void selectedObjectChanged(Object previous, Object next) {
				if (isItem(next))
					editor.startEditing(next);
				else
					editor.stopEditing();
			}
		});
		// Editing of the item being left is cancelled before the selection moves on.
		treeSelector.addVetoableObjectSelectionListener(new VetoableSelectedObjectListener() {
			public void selectedObjectWillChange(Object previous, Object next) throws VetoException {
				if (isItem(previous))
					editor.cancelEditing();
			}
		});

		selector = MenuFactory.appendSmallTopMenu(treeSelector, items.lang("title"), createTreeActions(), new Object[] {
			ActionBuilder.defaultRefreshAction(all)
		});
		selector.getPane().setPreferredSize(new Dimension(300, 450));
	}

	/** Formularz wlasciwosci elementu (tworzenie i edytor). */
	protected abstract Form createForm();

	/** Formularz elementu: kod, nazwa, opis i kategoria. */
	protected StandardForm createElementForm() {
		StandardForm form = new StandardForm(new FlowFormLayout());
		FormUtils.addStringField(form, "code", CommonsLanguage.getText("generics.code"), true, 256);
		form.nextLine();
		FormUtils.addStringField(form, "name", CommonsLanguage.getText("generics.name"), false, 100);
		form.nextLine();
		FormUtils.addTextAreaField(form, "description", CommonsLanguage.getText("generics.description"), false, 1000);
		form.nextLine();
		// The category field sets the "type" reference, which places the item in the tree.
		env.types.addChoiceField(form, "type", Language.getText(items.type() + ".type"), false);
		return form;
	}

	/** Czesci edytora zaznaczonego elementu. */
	protected EditorModule[] createEditorModules() {
		return new EditorModule[] {Editors.createFormEditorModule(CommonsLanguage.getText("generics.properties"), env.sharedLocalContext(), createForm())};
	}

	private Editor createEditor(Selector selector) {
		EditorModule[] modules = createEditorModules();
		// A single part gives a plain entity editor and more than one a tabbed editor; both work
		// on the shared local context.
		return modules.length == 1 ? Editors.createDefaultEntityEditor(env.sharedLocalContext(), selector, modules[0])
				: Editors.createDefaultTabbedEntityEditor(env.sharedLocalContext(), selector, modules);
	}

	protected boolean isItem(Object item) {
		return item instanceof OmeaObjectId && ((OmeaObjectId) item).getPool().equals(items.pool());
	}

	private static boolean isCategory(Object item) {
		return item instanceof OmeaObjectId && ((OmeaObjectId) item).getPool().getId().equals("types");
	}

	/** Kategoria zaznaczona albo kategoria zaznaczonego elementu (null: brak). */
	protected OmeaObjectId selectedCategory() {
		Object item = treeSelector.getSelectedItem();
		// For a selected item, its tree parent is taken instead; if the result is not a category,
		// as with no selection or an item whose parent is not a category, the method returns null.
		if (isItem(item))
			item = tree.getParent(item);
		return isCategory(item) ? (OmeaObjectId) item : null;
	}

	private Object[] createTreeActions() {
		final Factory typeForm = new Factory() {
			public Object createObject() {
				return env.types.createTypeForm();
			}
		};
		Factory itemForm = new Factory() {
			public Object createObject() {
				return createForm();
			}
		};
		// New categories get their "parent" and new items their "type" preset to
		// selectedCategory(), so creating while an item is selected places the new node next to
		// it.
		Action createType = ActionBuilder.action_create_form(treeSelector, "types", env, typeForm, null, new CategoryPreset("parent"), new DefaultActionLocale("types"));
		createType.putValue(Action.NAME, env.types.lang("create"));
		Action createItem = ActionBuilder.action_create_form(treeSelector, items.type(), env, itemForm, null, new CategoryPreset("type"), new DefaultActionLocale(items.type()));
		createItem.putValue(Action.NAME, items.lang("create"));

		final Action editType = ActionBuilder.action_edit_form(treeSelector, "types", env, typeForm, new DefaultActionLocale("types"));
		editType.putValue(Action.NAME, env.types.lang("edit"));
		// Editing a category is possible only while a category is selected; the action starts
		// disabled until the first selection event.
		treeSelector.addObjectSelectionListener(new SelectedObjectListener() {
			public void selectedObjectChanged(Object previous, Object next) {
				editType.setEnabled(isCategory(next));
			}
		});
		editType.setEnabled(false);

		Action delete = ActionBuilder.action_delete_selected(treeSelector, env, new ActionLocale() {
			// Messages follow the pool of the current selection, so a selected category gets
			// category texts; anything else falls back to the item pool's texts.
			private ActionLocale selected() {
				Object item = treeSelector.getSelectedItem();
				return new DefaultActionLocale(item instanceof OmeaObjectId ? ((OmeaObjectId) item).getPool().getId() : items.type());
			}
			public String creation() { return selected().creation(); }
			public String edition() { return selected().edition(); }
			public String deletion() { return Language.getText("actions.delete"); }
			public String confirmItemDeletion(String item) { return selected().confirmItemDeletion(item); }
			public String confirmItemsDeletion() { return Language.getText("actions.delete-many-confirm"); }
		});
		return new Object[] {createType, createItem, editType, delete};
	}

	/** Formularz tworzenia zaczyna od zaznaczonej kategorii. */
	private class CategoryPreset implements FormSetup {
		private final String field;

		CategoryPreset(String field) {
			this.field = field;
		}

		public void setupForm(Form form) {
			// The selected category is written even when it is null.
			form.setField(field, selectedCategory());
		}
	}

	/** Wycinanie przenosi elementy i kategorie do kategorii docelowej, kopiowanie tworzy w niej ich kopie. */
	private class PasteHook implements CopyPasteHandler.Hook {
		public boolean canPutInClipboard(TreePath path) {
			return path.getLastPathComponent() instanceof OmeaObjectId;
		}

		public boolean canPaste(TreePath destination, TreePath[] source) {
			// Dropping onto an item means pasting into that item's category; a target that
			// resolves to no category refuses the paste.
			return destination != null && destination(destination) != null;
		}

		private OmeaObjectId destination(TreePath path) {
			Object node = path.getLastPathComponent();
			if (isItem(node))
				node = tree.getParent(node);
			return isCategory(node) ? (OmeaObjectId) node : null;
		}

		public boolean moveElements(TreePath destination, TreePath[] nodes) {
			OmeaObjectId category = destination(destination);
			try {
				for (TreePath path : nodes) {
					OmeaObjectId id = (OmeaObjectId) path.getLastPathComponent();
					// Each category is passed through checkForCircularity on the "parent"
					// reference before it is moved.
					if (isCategory(id))
						Utils.checkForCircularity(env.context(), id, category, "parent");
					// Categories are re-parented through "parent" and items through "type";
					// everything is committed once after the loop, and any failure cancels the
					// pending changes of every node.
					env.sharedLocalContext().getEditable(id).setReference(isCategory(id) ? "parent" : "type", category);
				}
				env.sharedLocalContext().commitChanges();
				return true;
			} catch (FieldValidationException ex) {
				return failed(ex);
			} catch (OmeaException ex) {
				return failed(ex);
			}
		}

		public boolean copyElements(TreePath destination, TreePath[] nodes) {
			OmeaObjectId category = destination(destination);
			// Codes handed out during this paste are collected here, so two copies of the same
			// item in one paste get different codes.
			List<String> codes = new ArrayList<String>();
			try {
				for (TreePath path : nodes) {
					OmeaObject original = env.context().get((OmeaObjectId) path.getLastPathComponent());
					// Each copy is a new object in the original's pool, made permanent before its
					// slots are filled.
					OmeaObject copy = env.sharedLocalContext().newTransitoryObject(Queries.all(original.getPool()));
					copy.makePermanent();
					for (Object slot : original.getPool().getSlotCollection()) {
						String name = (String) slot;
						// Attributes are copied as they are, the category references point at the
						// destination, "tag" gets a fresh copy of its body, and all other
						// references keep the original's targets.
						if (original.getPool().isAttribute(name))
							copy.setAttribute(name, original.getAttribute(name));
						else if (name.equals("parent") || name.equals("type"))
							copy.setReference(name, category);
						else if (name.equals("tag"))
							copyBody(original.getReference(name), copy.getReference(name));
						else
							copy.setReference(name, original.getReference(name));
					}
					// Only item copies get a new code; category copies keep every attribute of the
					// original.
					if (isItem(copy.getId()))
						copy.setAttribute("code", freeCode((String) original.getAttribute("code"), codes));
				}
				env.sharedLocalContext().commitChanges();
				return true;
			} catch (OmeaException ex) {
				return failed(ex);
			}
		}

		private void copyBody(OmeaObjectId from, OmeaObjectId to) throws OmeaException {
			// The body is created for the copy's "tag" id and receives each slot of the original
			// body as an attribute, read from the committed context.
			OmeaObject body = env.sharedLocalContext().newTransitoryObject(Queries.is(to));
			body.makePermanent();
			for (Object slot : from.getPool().getSlotCollection())
				body.setAttribute((String) slot, env.context().get(from).getAttribute((String) slot));
		}

		/** Kod kopii: kod oryginalu z kolejnym numerem, ktorego nie ma zaden wczytany element ani inna kopia. */
		private String freeCode(String code, List<String> taken) throws OmeaException {
			// The codes of all loaded items are added on every call; repeats do no harm, since
			// only membership is checked.
			for (Object id : env.all(items.type()).getObjects())
				taken.add((String) env.context().get((OmeaObjectId) id).getAttribute("code"));
			String free = code;
			// Example: for code "menu" with "menu" and "menu_2" taken, the loop tries "menu_2" and
			// returns "menu_3"; a code not yet taken comes back unchanged.
			for (int i = 2; taken.contains(free); i++)
				free = code + "_" + i;
			taken.add(free);
			return free;
		}

		private boolean failed(Exception ex) {
			// Pending changes in the shared local context are cancelled before the error is shown,
			// and false tells the copy-paste handler that the operation failed.
			env.sharedLocalContext().cancelChanges();
			Messages.showErrorMessage(ex);
			return false;
		}
	}

	public Container createContentPane() {
		return Swing.splitHorizontal(selector.getPane(), editor.getPane());
	}

	public Component createToolBar() {
		return Swing.toolBar(false, false, (Object[]) copyPaste.getActions());
	}

	public void requestFocus() {
		treeSelector.getControl().requestFocus();
	}

	public void showItem(Object item) {
		// Objects that are not ids are ignored, and a vetoed selection change leaves the current
		// selection as it is.
		if (item instanceof OmeaObjectId) try {
			treeSelector.setSelectedItem(item);
		} catch (VetoException ex) {
			// odrzucona zmiana zaznaczenia jest pomijana
		}
	}
}
