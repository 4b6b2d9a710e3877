/*
 * Presents task groups as a selectable list in which a null entry, shown as the default group,
 * comes first and the stored groups follow, sorted by name. The set, list, null-content and locale
 * models are built on first use and kept in fields, so every selector, choice field and popup made
 * by one instance shares them. createFullListSelector wires the list to a header with refresh,
 * create, delete and edit actions. createSelectionPane can pair that list with an entity editor,
 * and addChoiceField lets a form pick a group through a reused popup window holding a selection
 * pane.
 */
package solvitix.types;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

import solvitix.project.PalioEnvironment;
import solvitix.util.DefaultActionLocale;
import solvitix.util.PalioType;

import palio.application.editors.Editors;
import palio.application.gui.Borders;
import palio.application.gui.CommonList;
import palio.application.gui.FormUtils;
import palio.application.gui.GenericSelectionFrame;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.gui.WindowPopupManager;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupProxy;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.ComponentFactory;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.models.CompoundSetModel;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.SingletonPresentation;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.StaticSetModel;
import torn.omea.gui.models.lists.Lists;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.swing.SwingModels;
import torn.util.ResourceManager;

public class TaskGroups extends PalioType {

	public String type() { return "tasks-groups"; }

	public TaskGroups(PalioEnvironment env) {
		super(env);
	}

	private OmeaObjectSetModel groupSet() {
		return env.all(type());
	}

	/**
	 * Cached union of the stored groups and a one-element set holding null, so null counts as a
	 * member and can be selected like any group.
	 */
	private ObjectSetModel<Object> fullSet = null;

	public ObjectSetModel<Object> fullSet() {
		if (fullSet == null) {
			StaticSetModel<Object> nullSet = new StaticSetModel<Object>(Spaces.anything);
			// The null element stands for the default group; nullContent() supplies its icon and
			// title.
			nullSet.addObject(null);
			fullSet = new CompoundSetModel<Object>(new ObjectSetModel[] {groupSet(), nullSet});
		}
		return fullSet;
	}

	private ObjectListModel<OmeaObjectId> groupList = null;

	private ObjectListModel<OmeaObjectId> groupList() {
		// Sorted ascending by the name attribute; fullList() and the transfer model in
		// createFullListSelector reuse this same instance.
		if (groupList == null)
			groupList = Lists.set(groupSet(), attribute("name"), Comparators.default_ascending);
		return groupList;
	}

	private ObjectListModel<Object> fullList = null;

	private ObjectListModel<Object> fullList() {
		// The null singleton is placed first, so the default group heads the list and the sorted
		// groups follow it.
		if (fullList == null)
			fullList = Lists.compound(new ObjectListModel[] {Lists.singleton(null), groupList()});
		return fullList;
	}

	private ObjectContentModel<Object> nullContent = null;

	private ObjectContentModel<Object> nullContent() {
		if (nullContent == null)
			nullContent = createContentForNull();
		return nullContent;
	}

	protected ObjectContentModel<OmeaObjectId> createContentForList() {
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
		content.add("icon", PalioEnvironment.icon_folder);
		content.add("title", attribute("name"));
		content.add("info", attribute("description"));
		return content;
	}

	private ObjectContentModel<Object> createContentForNull() {
    	// Presentation bound to the null object alone, giving the default-group row its small
    	// folder icon and localized title.
    	SingletonPresentation<Object> content = new SingletonPresentation<Object>(null);
		content.add("icon", ResourceManager.getIcon("small/folder.gif"));
		content.add("title", lang("default-group"));
		return content;
	}

	private ListSelector createFullListSelector() {
		CommonList jList = new CommonList(SwingModels.createList(fullList(), contentForList()));
		// The renderer receives both content models so that real groups and the null row each get
		// an icon and a title.
		jList.setCellRenderer(SwingModels.createListRenderer(new ObjectContentModel[] {contentForList(), nullContent()}));
		ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[] {groupList(), contentForList()});

		JLabel header = new JLabel(lang("title"));
		header.setHorizontalAlignment(SwingConstants.CENTER);
		Object[] headerActions = new Object[] {ActionBuilder.defaultRefreshAction(groupSet())};
		JPanel top = Swing.borderHorizontal(2, null, header, Swing.toolBar(false, false, headerActions));
		top.setPreferredSize(new Dimension(26, 26));

		// The selector shows fullList but takes fullSet as its set, which keeps null a valid
		// selection.
		ListSelector selector = new ListSelector(jList, Swing.borderVertical(2, top, new ObjectTransferBorder(new JScrollPane(jList), allTransfers), null), fullList(), fullSet());
		Messages.showTransferErrors(selector.getPane(), allTransfers);
		selector.setAutoSelectionEnabled(false);

		// The factory calls createForm by its name through MethodInvocation, so renaming
		// createForm or changing its signature breaks the create and edit actions.
		Factory formFactory = Dynamic.factory(new MethodInvocation(this, "createForm"));
		Action deleteAction = ActionBuilder.action_delete_selected(selector, env, actionLocale());
		Action createAction = ActionBuilder.action_create_form(selector, type(), env, formFactory, actionLocale());
		Action editAction = ActionBuilder.action_edit_form(selector, type(), env, formFactory, actionLocale());
		Object[] actions = new Object[] {createAction, deleteAction, editAction};
		// The create/delete/edit toolbar goes on the west side of the header panel, beside the
		// title and refresh toolbar already placed by borderHorizontal.
		top.add(Swing.toolBar(false, false, actions), BorderLayout.WEST);
		return selector;
	}

	private Editor createEditor(Selector selector) {
		// The editor module edits records with the same form that createForm builds, in the
		// environment's shared local context; connecting it to the selector makes it follow the
		// selection.
		Editor editor = Editors.createDefaultEntityEditor(env.sharedLocalContext(), selector, Editors.createFormEditorModule(CommonsLanguage.getText("generics.properties"), env.sharedLocalContext(), createForm()));
		Editors.connectSelectorToEditor(editor, selector);
		return editor;
	}


	// ----- Public methods -------------------------------------------------------------------------------------------

	public Form createForm() {
		StandardForm form = new StandardForm();
		FormUtils.addStringField(form, "name", CommonsLanguage.getText("generics.name"), true, 50);
		FormUtils.addTextAreaField(form, "description", CommonsLanguage.getText("generics.description"), false, 500);

		form.getPane().setBorder(Borders.empty4Pixels);
		return form;
	}

	/**
	 * Options come from fullList, so the default group (null) can be chosen; the field's button
	 * opens selectionPopupProxy.
	 */
	public void addChoiceField(StandardForm form, String fieldId, String description, boolean notNull) {
      	FormUtils.addChoiceField(form, fieldId, description, notNull, SwingModels.createList(fullList(), contentForList()), FormUtils.createChoiceButton(form, fieldId, selectionPopupProxy));
      	form.setRendererForField(fieldId, SwingModels.createListRenderer(new ObjectContentModel[] {contentForList(), nullContent()}));
	}

	/**
	 * Without an editor the plain list selector is returned; with one, its pane is replaced by a
	 * horizontal split of list and editor, both driven by the same selector.
	 */
	public Selector createSelectionPane(boolean editorIncluded) {
		if (!editorIncluded) return createFullListSelector();
		else {
			Selector selector = createFullListSelector();
			return ComponentFactory.replaceSelectorPane(selector, new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, selector.getPane(), createEditor(selector).getPane()));
		}
	}

	/**
	 * Assigned during construction, but the factory runs only when the popup is first requested;
	 * reuseOneWindow is given a frame holding a selection pane without an editor.
	 */
	public final WindowPopupProxy selectionPopupProxy = WindowPopupManager.reuseOneWindow(new Factory() {
        public Object createObject() {
    		return new GenericSelectionFrame(TaskGroups.this.createSelectionPane(false), TaskGroups.this.lang("select"));
        }
	});

	private ActionLocale actionLocale = null;

	/**
	 * Built on first call with type() as its key and then shared by the delete, create and edit
	 * actions.
	 */
	public ActionLocale actionLocale() {
		if (actionLocale == null) actionLocale = new DefaultActionLocale(type());
		return actionLocale;
	}
}
