/*
 * Manages types that form a tree through an optional "parent" reference, and presents them three
 * ways: as a tree selector with create, delete and edit actions, as a sorted flat list for choice
 * fields, and as a tree for assigning types to designer users. Content models give each type an
 * icon, title, info and an "ID: ..." hint. The list version builds title and info along the parent
 * path, while the tree version uses the plain name and code. treeModel and listModel are cached on
 * first call. createSelectorForDesignerUsers follows a user selector and adds or removes user–type
 * pairs in background transactions.
 */
package solvitix.types;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.border.EmptyBorder;

import solvitix.gui.GenericComponents;
import solvitix.gui.MenuFactory;
import solvitix.project.PalioEnvironment;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Language;
import solvitix.util.PalioType;
import solvitix.util.Shared;

import palio.application.gui.CommonTree;
import palio.application.gui.FormUtils;
import palio.application.gui.ObjectTransferBorder;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;
import palio.application.util.MonitoredBackgroundProcess;
import palio.services.designer.PalioMetaData;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.ExtendedAction;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.functions.Reference;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.gui.Comparators;
import torn.omea.gui.functions.PathFunction;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.AccessedSetModel2;
import torn.omea.gui.models.AffinityFeature;
import torn.omea.gui.models.ChoiceFunction;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.models.trees.SetBasedTreeModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TreeSelector;
import torn.omea.gui.swing.SwingModels;
import torn.omea.utils.JavaUtils;
import torn.util.Property;
import torn.util.ResourceManager;

public class Types extends PalioType {

	public String type() { return "types"; }

	public Types(PalioEnvironment env) {
		super(env);
	}

	/**
	 * For flat list rows, title and info are computed with a PathFunction that starts at the item
	 * and follows its parent reference over the name and code attributes, so a row can reflect
	 * where the type sits in the hierarchy.
	 */
	protected ObjectContentModel<OmeaObjectId> createContentForList() {
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
		OmeaIdFunction source = OmeaFunctions.self(pool());
		Reference parent = OmeaFunctions.reference("parent", source);

		content.add("icon", PalioEnvironment.icon_folder);
		content.add("title", generator().convert(new PathFunction(source, parent, OmeaFunctions.attribute("name", source))));
		content.add("info", generator().convert(new PathFunction(source, parent, OmeaFunctions.attribute("code", source))));
		final ObjectFunctionModel<OmeaObjectId,?> description = attribute("description");
		// The hint is "ID: " plus the pool key, followed by ". " and the description only when the
		// description is non-empty. Key 7 with no description gives "ID: 7"; with "Root folder" it
		// gives "ID: 7. Root folder". The cast requires each displayed object to be a
		// SimplePool.Id.
		content.add("hint", new StaticFunction(space(), Spaces.string()) {
			public Object getResult(Object object) throws ResultUnavailableException {
				String _description = (String) description.getResult((OmeaObjectId) object);
				Object key = ((SimplePool.Id) object).getKey();
				return JavaUtils.isEmpty(_description) ? "ID: " + key : "ID: " + key + ". " + _description;
			}
		});
		return content;
	}

	/**
	 * Tree content uses the plain name and code, since the hierarchy itself shows the path, and
	 * adds a parent slot that the tree models read to place each node.
	 */
	protected DefaultContentModel<OmeaObjectId> createContentForTree() {
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());

		content.add("icon", PalioEnvironment.icon_folder);
		content.add("title", generator().attribute("name"));
		content.add("info", generator().attribute("code"));
		final ObjectFunctionModel<OmeaObjectId,?> description = attribute("description");
		// Same hint rule as the list content: "ID: <key>", plus ". <description>" when a
		// description is present.
		content.add("hint", new StaticFunction(space(), Spaces.string()) {
			public Object getResult(Object object) throws ResultUnavailableException {
				String _description = (String) description.getResult((OmeaObjectId) object);
				Object key = ((SimplePool.Id) object).getKey();
				return JavaUtils.isEmpty(_description) ? "ID: " + key : "ID: " + key + ". " + _description;
			}
		});
		// SetBasedTreeModel extracts this slot to find each node's parent.
		content.add("parent", generator().reference("parent"));
		return content;
	}

	private ObjectTreeModel treeModel = null;

	/**
	 * Built once from all types; nodes hang under their parent slot and siblings are ordered by
	 * title with Comparators.comparable. createSelector shares this instance, while
	 * createSelectorForDesignerUsers builds its own.
	 */
	public ObjectTreeModel treeModel() {
		if (treeModel == null) {
			OmeaObjectSetModel items = env.all("types");
			ObjectContentModel<OmeaObjectId> content = contentForTree();
			treeModel = new SetBasedTreeModel(items, content.extractSlot("parent"), content.extractSlot("title"), Comparators.comparable);
		}
		return treeModel;
	}

	private ObjectListModel listModel = null;

	/**
	 * Flat list of all types, cached on first call and sorted ascending by the tree content's
	 * title, which is the plain name rather than the path title; addChoiceField supplies a
	 * separate presentation for it.
	 */
	public ObjectListModel listModel() {
		if (listModel == null) {
			OmeaObjectSetModel items = env.all("types");
			ObjectContentModel<OmeaObjectId> content = contentForTree();
			listModel = new SetBasedListModel(items, content.extractSlot("title"), Comparators.default_ascending) ;
		}
		return listModel;
	}

	public Selector createSelector() {
		OmeaObjectSetModel items = env.all(type());
		ObjectTreeModel tree = treeModel();
		ObjectContentModel<OmeaObjectId> content = contentForTree();

		CommonTree jTree = new CommonTree(tree, content);
		// The root stays hidden and root handles are shown, so top-level types appear as
		// expandable roots.
		jTree.setShowsRootHandles(true);
		jTree.setRootVisible(false);
		// Expansion of the whole tree after first display depends on the facilities preference,
		// which defaults to true when unset.
		if (GenericComponents.facilitiesPreferences.getBoolean("auto-expand-category-trees-enabled", true))
			GenericComponents.expandAllAfterFirstExposition(jTree, items);
		jTree.setCellRenderer(env.treeCellRenderer());

		// Transfers from both the content model and the tree are combined so that the bordered
		// scroll pane can handle them, and errors are reported on the selector pane.
		ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[] {content, tree});
		TreeSelector selector =
			new TreeSelector(
				jTree,
				new ObjectTransferBorder(new JScrollPane(jTree), allTransfers),
				tree,
				items
			);
		Messages.showTransferErrors(selector.getPane(), allTransfers);
		// The right-click popup shows the history of the selected element from the environment's
		// session.
		selector.setPopupHandler(GenericComponents.createShowElementHistoryPopupHandler(env.getSession(), selector));

		DefaultActionLocale locale = new DefaultActionLocale("types");
		// The factory calls createTypeForm by its name through MethodInvocation, so renaming that
		// method breaks the create and edit actions.
		Factory formFactory = Dynamic.factory(new MethodInvocation(this, "createTypeForm"));
		Action deleteAction = ActionBuilder.action_delete_selected(selector, env, locale);
		Action createAction = ActionBuilder.action_create_form(selector, "types", env, formFactory, locale);
		Action editAction = ActionBuilder.action_edit_form(selector, "types", env, formFactory, locale);

		// Wraps the selector in a small top menu titled from the language file, with create,
		// delete and edit on one side and a refresh of all types on the other.
		return MenuFactory.appendSmallTopMenu(
			selector,
			Language.getText("types.title"),
			new Object[] {
				createAction,
				deleteAction,
				editAction
			},
			new Object[] {
				ActionBuilder.defaultRefreshAction(items)
			}
		);
	}

	public Form createTypeForm() {
		StandardForm form = new StandardForm();
		form.addBevelSeparator();
		form.addStringField("name", CommonsLanguage.getText("generics.name"), 2);
		form.addStringField("code", CommonsLanguage.getText("generics.code"), 2);
		form.addTextAreaField("description", CommonsLanguage.getText("generics.description"), 6, 1152);
		form.addBevelSeparator();
		// The parent choice is not required, so a type may have no parent and become a top-level
		// node.
		addChoiceField(form, "parent", Language.getText("types.parentType"), false);

		form.addBevelSeparator();
		form.getPane().setBorder(new EmptyBorder(0, 4, 0, 4));
		// Code and name are required; the limits are 100 characters for name, 256 for code and
		// 1000 for description.
		form.addFieldValidator("code", FieldValidators.notNull());
		form.addFieldValidator("name", FieldValidators.notNull());
		form.addFieldValidator("name", FieldValidators.maxChars(100));
		form.addFieldValidator("code", FieldValidators.maxChars(256));
		form.addFieldValidator("description", FieldValidators.maxChars(1000));
		return form;
    }

    public void addChoiceField(StandardForm form, String fieldId, String description, boolean notNull) {
		// Options keep listModel's name order but are displayed with the list content, whose
		// titles follow the parent path.
		ListModel listModel = SwingModels.createList(listModel(), contentForList());
     	FormUtils.addChoiceField(form, fieldId, description, notNull, listModel, Shared.createChoiceButton(env, "types", form, fieldId));
	    form.setRendererForField(fieldId, env.listCellRenderer());
    }

	public Selector createSelectorForDesignerUsers(Selector userSelector) {
		OmeaObjectSetModel items = env.all(type());
		// A fresh content model is built here rather than taken from contentForTree(), so the icon
		// slot set below affects only this tree.
		DefaultContentModel<OmeaObjectId> content = createContentForTree();

		// Pairs start filtered by Queries.none and stay empty until a user is selected, so at
		// first no type is marked as assigned.
		final SimpleSetModel pairs = new SimpleSetModel(context(), Queries.none(PalioMetaData.designerUsersTypes()));
		OmeaObjectSetModel accessedTypes = new AccessedSetModel2(pairs, "type");
		// Selecting a user filters the pairs to those whose "user" reference is that id; clearing
		// the selection empties the filter. accessedTypes follows the pairs' "type" references, so
		// it changes with the filter.
		userSelector.addObjectSelectionListener(new SelectedObjectListener() {
			public void selectedObjectChanged(Object previous, Object next) {
				OmeaObjectId id = (OmeaObjectId) next;
				if (id != null)
					pairs.setFilter(Queries.refAccess(pairs.getPool(), "user", id));
				else
					pairs.setEmptyFilter();
			}
		});

		// The icon is chosen between the teal and the plain folder by membership in accessedTypes,
		// which marks the types linked to the selected user.
		content.add("icon", new ChoiceFunction(new AffinityFeature(accessedTypes), PalioEnvironment.icon_folder_teal, PalioEnvironment.icon_folder));
		// A new tree model is built on every call, because this tree needs its own content with
		// the user-dependent icon.
		ObjectTreeModel tree = new SetBasedTreeModel(items, content.extractSlot("parent"), content.extractSlot("title"), Comparators.comparable);

		CommonTree jTree = new CommonTree(tree, content);
		jTree.setShowsRootHandles(true);
		jTree.setRootVisible(false);
		// The renderer is built from this content alone, so the teal icon appears; the
		// environment's shared tree renderer is not used here.
		jTree.setCellRenderer(SwingModels.createTreeRenderer(new ObjectContentModel[] {content}));

		ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[] {content, tree});
		TreeSelector typeSelector =
			new TreeSelector(
				jTree,
				new ObjectTransferBorder(new JScrollPane(jTree), allTransfers),
				tree,
				items
			);
		Messages.showTransferErrors(typeSelector.getPane(), allTransfers);

		Action action_create = new ExtendedAction(
			Language.getText("designer-users-types.add"),
			new Property("ShortDescription", Language.getText("designer-users-types.add-description")),
			new Property("MenuItemIcon", ResourceManager.getIcon("small/folder-teal.gif")),
			new Property("SmallIcon", ResourceManager.getIcon("small/folder-teal.gif"))
		) {
			public void actionPerformed(ActionEvent e) {
				// The action does nothing unless both a user and a type are selected.
				final OmeaObjectId user = (OmeaObjectId) userSelector.getSelectedItem();
				if (user == null) return;
				final OmeaObjectId type = (OmeaObjectId) typeSelector.getSelectedItem();
				if (type == null) return;

				new MonitoredBackgroundProcess("Item creation process", false, typeSelector.getPane(), Language.getText("designer-users-types.add-please-wait")) {
					public void performProcess() {
						// A nested transaction context over the shared context; while attached,
						// the listener reports errors, and it is removed in finally on every path.
						final TransactionContext context = new TransactionContext(Types.this.context());
						EditableContextListener listener = new EditableContextListener() {
							public void stateChanged(EditableContext context) {}
							public void changesCanceled(EditableContext context) {}
							public void changesCommited(EditableContext context) {}
							public void errorOccured(EditableContext context, OmeaException ex) { Messages.showErrorMessage(ex); }
							public void objectChanged(EditableContext context, OmeaObjectId id) {}
						};
						context.addEditableContextListener(listener);
						try {
							// The pair id is derived from the user and type ids; when a cancel
							// arrives before any change, the transaction is rolled back without
							// writing.
							PairPool.Id id = PalioMetaData.designerUsersTypes().getObjectId(user, type);
							if(isCanceled()) {
								context.rollback();
								return;
							}

							// Making a transitory object for the pair id permanent creates the
							// user–type link, and commit stores it.
							context.newTransitoryObject(Queries.is(id)).makePermanent();
							context.commit();
						} catch (final OmeaException e) {
							cancel();
							executeGUI_anyway(new Runnable() {
								public void run() { Messages.showErrorMessage(e); }
							});
							context.rollback();
						}
						finally { context.removeEditableContextListener(listener); }
					}
				}
				.start();
			}
		};

		Action action_delete = new ExtendedAction(
			Language.getText("designer-users-types.delete"),
			new Property("ShortDescription", Language.getText("designer-users-types.delete-description")),
			new Property("MenuItemIcon", ResourceManager.getIcon("small/folder.gif")),
			new Property("SmallIcon", ResourceManager.getIcon("small/folder.gif"))
		) {
			// Mirrors the add action with the same preconditions, cancel check and error handling,
			// but removes the link.
			public void actionPerformed(ActionEvent e) {
				final OmeaObjectId user = (OmeaObjectId) userSelector.getSelectedItem();
				if (user == null) return;
				final OmeaObjectId type = (OmeaObjectId) typeSelector.getSelectedItem();
				if (type == null) return;

				new MonitoredBackgroundProcess("Item creation process", false, typeSelector.getPane(), Language.getText("designer-users-types.delete-please-wait")) {
					public void performProcess() {
						final TransactionContext context = new TransactionContext(Types.this.context());
						EditableContextListener listener = new EditableContextListener() {
							public void stateChanged(EditableContext context) {}
							public void changesCanceled(EditableContext context) {}
							public void changesCommited(EditableContext context) {}
							public void errorOccured(EditableContext context, OmeaException ex) { Messages.showErrorMessage(ex); }
							public void objectChanged(EditableContext context, OmeaObjectId id) {}
						};
						context.addEditableContextListener(listener);
						try {
							PairPool.Id id = PalioMetaData.designerUsersTypes().getObjectId(user, type);
							if(isCanceled()) {
								context.rollback();
								return;
							}

							// Turning the existing pair object transitory deletes the link once
							// the transaction commits.
							context.getEditable(id).makeTransitory();
							context.commit();
						} catch (final OmeaException e) {
							cancel();
							executeGUI_anyway(new Runnable() {
								public void run() { Messages.showErrorMessage(e); }
							});
							context.rollback();
						}
						finally { context.removeEditableContextListener(listener); }
					}
				}
				.start();
			}
		};

		// The menu holds add and remove on one side and, on the other, a refresh of the types set;
		// the pairs model is not part of that refresh.
		return MenuFactory.appendSmallTopMenu(
			typeSelector,
			Language.getText("designer-users-types.title"),
			new Object[] {
				action_create,
				action_delete
			},
			new Object[] {
				ActionBuilder.defaultRefreshAction(items)
			}
		);
	}
}
