/*
 * Builds the designer-roles list pane, which shows the roles of whichever user is chosen in a
 * separate user selector. createSelectionPane passes that selector to createFilteredListSelector.
 * That method wires up a filtered set model, a sorted list, a Swing list and a toolbar with
 * refresh, create and delete actions. The set follows the user selector through a listener, and
 * each new role takes its user reference from the same selector when it is created. createForm
 * supplies the creation form and is reached by name through a dynamic factory.
 */
package solvitix.types;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import solvitix.project.PalioEnvironment;
import solvitix.util.DefaultActionLocale;
import solvitix.util.PalioType;

import palio.application.gui.CommonList;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.Messages;
import palio.application.util.OmeaObjectSetup;
import palio.services.users.DesignerRoles;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.DataModels;
import torn.gui.form.FieldValidators;
import torn.gui.form.FlowFormLayout;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.swing.SwingModels;

public class DesignerUserRoles extends PalioType {
	public DesignerUserRoles(PalioEnvironment env) {
		super(env);
	}

	public String type() {
		return "designer-roles";
	}
	
	/**
	 * Each role is listed with its systemId value as the title.
	 */
	protected ObjectContentModel<OmeaObjectId> createContentForList() {
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
		content.add("title", attribute(SYSTEM_ID));
		
		return content;
	}
	
	/** Set of roles of the user currently chosen in the given selector; empty when none is chosen. */
	private OmeaObjectSetModel createFilteredModel(Selector userSelector) {
		// Starts from an empty query, so the list shows nothing until the user selector reports a
		// selection.
		final SimpleSetModel model = new SimpleSetModel(context(), Queries.none(pool()));
		userSelector.addObjectSelectionListener(new SelectedObjectListener() {
			public void selectedObjectChanged(
					Object oldItem, Object newItem) {
				// Clearing the user selection empties the set again; otherwise the filter keeps
				// only the roles whose user reference is the newly chosen id.
				if (newItem == null)
					model.setEmptyFilter();
				else
					model.setFilter(Queries.refAccess(pool(), USER, (OmeaObjectId) newItem));
			}
		});
		return model;
	}
		
	private Selector createFilteredListSelector(final Selector userSelector) {
		OmeaObjectSetModel set = createFilteredModel(userSelector);
		ObjectContentModel<OmeaObjectId> content = contentForList();
		// Rows are ordered ascending by systemId.
		ObjectListModel<OmeaObjectId> list = new SetBasedListModel(set, attribute(SYSTEM_ID), Comparators.default_ascending);
		CommonList jList = new CommonList(SwingModels.createList(list, content));
		jList.setCellRenderer(SwingModels.createListRenderer(content));
		ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(list, content);
		
		JLabel header = new JLabel(lang("title"));
		header.setHorizontalAlignment(SwingConstants.CENTER);
		JPanel top = Swing.borderHorizontal(2, null, header,
				Swing.toolBar(false, false, ActionBuilder.defaultRefreshAction(set)));
		// Gives the header strip a preferred size of 26 by 26 pixels.
		top.setPreferredSize(new Dimension(26, 26));
		
		ListSelector selector = new ListSelector(
				jList, 
				Swing.borderVertical(
						2, 
						top, 
						new ObjectTransferBorder
							(new JScrollPane(jList), allTransfers),
						null								
					),
				list, set
		);
		
		Messages.showTransferErrors(selector.getPane(), allTransfers);
		selector.setAutoSelectionEnabled(false);
		
		// The factory calls createForm by name with Boolean.FALSE, so that method must keep its
		// name and its single boolean parameter.
		Factory formFactory = Dynamic.factory(new MethodInvocation(this, "createForm"), Boolean.FALSE);
		Action deleteAction = ActionBuilder.action_delete_selected(selector, env, actionLocale());
		Action createAction = ActionBuilder.action_create_form(selector, 
				type(), env, formFactory, new OmeaObjectSetup() {
			// Runs on each newly created role and ties it to the user selected at that moment;
			// createAction is bound to the user selector's selection below.
			public void performAction(OmeaObject object) throws OmeaException {
				object.setReference(USER, (OmeaObjectId) userSelector.getSelectedItem());
			}
		}, actionLocale());

		ActionBuilder.enableWhenItemSelected(userSelector, createAction);
		top.add(Swing.toolBar(false, false, new Object[] { createAction, deleteAction }), BorderLayout.WEST);		
		
		return selector;
	}

	/**
	 * Only creation forms are supported; when assertions are enabled, a request for edition mode
	 * fails here.
	 */
	public Form createForm(boolean edition) {
		assert !edition;

		StandardForm form = new StandardForm(new FlowFormLayout());
		// The name is picked from DesignerRoles.ALL, and the validators that follow require a
		// value of at most 20 characters.
		form.addStringField(SYSTEM_ID, lang("name"), DataModels.createListModel(DesignerRoles.ALL), null, 2);
		form.addFieldValidator(SYSTEM_ID, FieldValidators.notNull());
		form.addFieldValidator(SYSTEM_ID, FieldValidators.maxChars(20));
		
		return form;
	}

	public Selector createSelectionPane(Selector userSelector) {
		return createFilteredListSelector(userSelector);
	}

	/**
	 * Attribute names used by the list content, by the filter query and by the creation setup.
	 */
	private static final String SYSTEM_ID = "systemId";
	private static final String USER = "user";

	private ActionLocale actionLocale = null;
	/**
	 * Created on first use from type() and reused by every action after that.
	 */
	private ActionLocale actionLocale() {
		if (actionLocale == null)
			actionLocale = new DefaultActionLocale(type());
		return actionLocale;
	}	
}
