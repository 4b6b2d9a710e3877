/*
 * Manages global parameters, each identified by its name as the key and carrying a value, a
 * default value and a description. createSelectionPane builds a table of all globals with refresh,
 * create, delete and edit actions. Creation goes through create_form, which pops up a modal
 * CreateParameterFrame. Editing goes through a form factory that calls createForm by name. The
 * frame writes the new object into the environment's shared local context and then commits those
 * changes, or cancels them if writing fails.
 */
package solvitix.types;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;

import solvitix.project.PalioEnvironment;
import solvitix.util.DefaultActionLocale;
import solvitix.util.PalioType;

import palio.application.gui.CommonTable;
import palio.application.gui.FormUtils;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.StandardFormFrame;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.CommonsLanguage;
import palio.application.util.DataTransfer;
import palio.application.util.Messages;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.GUIUtils;
import torn.gui.form.FlowFormLayout;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupManager;
import torn.gui.frame.WindowPopupProxy;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.util.Function;
import torn.util.VetoException;

public class Globals extends PalioType {
	public String type() {
		return "globals";
	}

	public Globals(PalioEnvironment env) {
		super(env);
	}

	/**
	 * Rows show the key as the name, plus three plain attributes; the table columns refer to these
	 * content keys.
	 */
	protected DefaultContentModel<OmeaObjectId> createContentForList() {
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
		content.add("name", key());
		content.add("value", attribute("value"));
		content.add("default_value", attribute("default_value"));
		content.add("description", attribute("description"));
		return content;
	}
	
	/** Creates the selection pane which shall be used for selections of items of this type. */
	private Selector createFilteredListSelector() {
		// The set covers every object in the pool, with no filter.
		OmeaObjectSetModel set = new SimpleSetModel(context(), Queries.all(pool()));
		ObjectListModel list = new SetBasedListModel(set, key(), Comparators.default_ascending);
		// Each column id matches a key added in createContentForList, so renaming one side means
		// renaming the other.
		ColumnsConfiguration columns = new ColumnsConfiguration(
				new ColumnsConfiguration.Column[] {
						new ColumnsConfiguration.Column("name",
								CommonsLanguage.getText("generics.name")),
						new ColumnsConfiguration.Column("value", 
								CommonsLanguage.getText("generics.value")),
						new ColumnsConfiguration.Column("default_value",
								CommonsLanguage.getText("generics.default_value")),
						new ColumnsConfiguration.Column("description", 
								CommonsLanguage.getText("generics.description"))
				}
		);
		CommonTable jTable = new CommonTable(list, contentForList(), columns);

		ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(list, contentForList());
		JLabel header = new JLabel(lang("title")); 
		header.setHorizontalAlignment(SwingConstants.CENTER);
		JPanel top = Swing.borderHorizontal(2, null, header,
				Swing.toolBar(false, false, ActionBuilder.defaultRefreshAction(set)));
		// Gives the header strip a preferred size of 26 by 26 pixels.
		top.setPreferredSize(new Dimension(26, 26));
		TableSelector selector = new TableSelector(
				jTable, 
				Swing.borderVertical(
						2, 
						top, 
						new ObjectTransferBorder(new JScrollPane(jTable), allTransfers),
						null
					),
				list, set
		);

		Messages.showTransferErrors(selector.getPane(), allTransfers);
		selector.setAutoSelectionEnabled(false);

		Action deleteAction = ActionBuilder.action_delete_selected(selector, env, actionLocale());
		// Creation goes through the popup from create_form, where the new object's id is derived
		// from the entered name.
		Action createAction = ActionBuilder.action_create(selector, create_form(selector), actionLocale());
		// Edit forms come from createForm, invoked by name with Boolean.TRUE, which leaves out the
		// name field.
		Action editAction = ActionBuilder.action_edit_form(selector, type(), env,
				Dynamic.factory(new MethodInvocation(this, "createForm"), Boolean.TRUE), actionLocale());

		top.add(Swing.toolBar(false, false, new Object[]{
			createAction, deleteAction, editAction}), "West");
	
		return selector;
	}

	/**
	 * When edition is false, the form gets the name field first. The value, default value and
	 * description fields follow in both modes, limited to 200, 200 and 500 characters.
	 */
	public Form createForm(boolean edition) {
		StandardForm form = new StandardForm(new FlowFormLayout());

		if (!edition) {
			FormUtils.addStringField(form, "name", CommonsLanguage.getText("generics.name"), true, 50); // key
			form.nextLine();
		}
		
		FormUtils.addStringField(form, "value", CommonsLanguage.getText("generics.value"), false, 200);
		form.nextLine();
		FormUtils.addStringField(form, "default_value", CommonsLanguage.getText("generics.default_value"), false, 200);			
		form.nextLine();
		FormUtils.addTextAreaField(form, "description", CommonsLanguage.getText("generics.description"), false, 500);
		form.nextLine();

		return form;
	}

	/**
	 * Field id under which the creation form holds the entered name.
	 */
	private static final String NAME = "name";

	public Selector createSelectionPane() {
		return createFilteredListSelector();
	}

	private ActionLocale actionLocale = null;
	/**
	 * Created on first use and reused after that.
	 */
	private ActionLocale actionLocale() {
		if (actionLocale == null)
			actionLocale = new DefaultActionLocale(type());
		return actionLocale;
	}
	
	/** Creates a function which pops up the frame for creating a new object. */
	public Function create_form(final Selector selector) {
		// The handler serves two roles: it is the zero-argument function that the create action
		// runs, and it is the window factory given to the popup proxy.
		class Handler extends Function implements Factory {
			final WindowPopupProxy popupProxy = WindowPopupManager.reuseOneWindow(this);
			public Handler() {
				super(0);
			}
			/**
			 * Asks the proxy to show the window; the proxy obtains the window from createObject.
			 */
			public Object invoke() {
				popupProxy.popupWindow();
				return null;
			}
			public Object createObject() {
				return new CreateParameterFrame(selector.getPane(), selector);
			}
		}

		return new Handler();
	}	
	
	/** Frame for parameter creation. */
	private class CreateParameterFrame extends StandardFormFrame {
		private final Selector selector;
		private final Form form;

		public CreateParameterFrame(Component parent, Selector selector) {
			super(Globals.this.actionLocale().creation(), OK_ON_ENTER | CANCEL_ON_ESC | CANCEL_BUTTON | CLEAR_ON_SHOW);
			this.selector = selector;
			// Built once per frame and returned by the createForm hook below.
			this.form = Globals.this.createForm(false);
			
			setModal(true);
			setParentFrameFromComponent(parent);
			setupFrame();
			pack();

			// When the pane sits inside a scroll pane's viewport, the frame is centered on the
			// viewport instead.
			if (parent.getParent() instanceof JViewport) 
				parent = parent.getParent();

			GUIUtils.centerOn(this, parent);
		}

		protected Form createForm() {
			return form;
		}

		protected boolean performAction() {
			try {
				// The entered name becomes the key, because the new object's id is looked up in
				// the pool from it.
				String name = (String) getForm().getField(NAME);
				OmeaObject newObject = env.sharedLocalContext().newTransitoryObject(Queries.is(pool().getObjectId(name)));				
				// The object is made permanent before the form data is copied in and the shared
				// context is committed.
				newObject.makePermanent();
				DataTransfer.exportDataToObject(newObject, getForm());
				env.sharedLocalContext().commitChanges();
				close();
				
				// The object is already committed at this point, so a veto on selecting it is
				// ignored and creation still reports success.
				try {
					selector.setSelectedItem(newObject.getId());
				} catch (VetoException ve) {
				}

				return true;
			} catch (OmeaException ex) {
				// Discards the pending changes in the shared context, so a failed creation leaves
				// nothing half-written there, then shows the error and returns false.
				env.sharedLocalContext().cancelChanges();
				Messages.showErrorMessage(ex);
				return false;
			}
		}
	}
}
