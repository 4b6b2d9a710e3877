/*
 * Shared base for the roles and privileges modules. The constructor builds a list of the given
 * item type with create, delete and edit actions, wraps it in a titled menu, and binds a pair
 * editor over the "roles-privs" pool to the selector that results. The subclasses differ only in
 * the type, in the two reference names, which they pass in swapped order, and in the pair pane
 * title. The name and description form serves both creation and editing.
 */
package solvitix.modules;

import java.awt.Container;

import solvitix.gui.GenericComponents;
import solvitix.gui.MenuFactory;
import solvitix.gui.editor.DefaultPairEditor;
import solvitix.main.Module;
import solvitix.project.PalioEnvironment;
import solvitix.project.Session;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Language;
import solvitix.util.PalioType;

import palio.application.gui.Borders;
import palio.application.gui.FormUtils;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.CommonsLanguage;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.selectors.Selector;
import torn.util.VetoException;

/**
 * Modul rol albo przywilejow: lista (tworzenie, edycja, usuwanie) i edytor par puli roles-privs
 * wiazacych zaznaczony element z elementami drugiej strony.
 */
public abstract class RolesPrivsManager extends Module {
	/**
	 * This is the menu-wrapped selector; the pair editor, the focus and showItem all use it.
	 */
	private final Selector selector;
	private final DefaultPairEditor pairEditor;

	/**
	 * items.type() supplies the module title key, the object set, the action texts and the type
	 * that the forms edit.
	 */
	protected RolesPrivsManager(Session session, String id, PalioType items, String refToContent, String refToMaster, String pairsTitle) {
		super(session, id, Language.getText(items.type() + ".module-title"));
		PalioEnvironment env = session.palio();
		ObjectSetModel all = (ObjectSetModel) env.all(items.type());
		Selector list = GenericComponents.createDefaultListSelector(env, all, true);
		ActionLocale locale = new DefaultActionLocale(items.type());
		// One factory serves both creation and editing; it calls createForm by name with no
		// arguments, so renaming that method breaks both actions.
		Factory formFactory = Dynamic.factory(new MethodInvocation(this, "createForm"));
		selector = MenuFactory.appendSmallTopMenu(
			list,
			items.lang("title"),
			new Object[] {
				ActionBuilder.action_create_form(list, items.type(), env, formFactory, locale),
				ActionBuilder.action_delete_selected(list, env, locale),
				ActionBuilder.action_edit_form(list, items.type(), env, formFactory, locale)
			},
			new Object[] { ActionBuilder.defaultRefreshAction(all) });
		// The pair editor is created after selector because it needs that selector.
		pairEditor = new DefaultPairEditor(pairsTitle, env, "roles-privs", refToContent, refToMaster, selector);
	}

	public Form createForm() {
		StandardForm form = new StandardForm();
		FormUtils.addStringField(form, "name", CommonsLanguage.getText("generics.name"), true, 100);
		FormUtils.addTextAreaField(form, "description", CommonsLanguage.getText("generics.description"), false, 1000);
		form.getPane().setBorder(Borders.empty4Pixels);
		return form;
	}

	public Container createContentPane() {
		// The list is on the left and the pairs of the selected item are on the right.
		return Swing.splitHorizontal(selector.getPane(), pairEditor.getPane());
	}

	public void requestFocus() {
		selector.getControl().requestFocus();
	}

	public void showItem(Object item) {
		// Items that are not an OmeaObjectId are ignored, and a vetoed selection change leaves the
		// current selection in place.
		if (item instanceof OmeaObjectId) try {
			selector.setSelectedItem(item);
		} catch (VetoException ex) {
			// odrzucona zmiana zaznaczenia jest pomijana
		}
	}
}
