/*
 * Designer-user module: a list of users with create, edit and delete actions, and beside it one
 * pane for the selected user's roles and one for the types that user may use. The create and edit
 * actions build their forms by calling createForm by name, passing false for creation and true for
 * editing. Both side panes and showItem work on usersSelector, the selector returned by the menu
 * wrapper, not on the bare list.
 */
package solvitix.modules;

import java.awt.Container;

import solvitix.gui.GenericComponents;
import solvitix.gui.MenuFactory;
import solvitix.main.Module;
import solvitix.project.PalioEnvironment;
import solvitix.project.Session;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Language;

import palio.application.gui.Borders;
import palio.application.gui.FormUtils;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;

import torn.dynamic.Dynamic;
import torn.dynamic.MethodInvocation;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.selectors.Selector;
import torn.util.VetoException;

/**
 * Uzytkownicy projektanta (tylko dla administratora): lista z tworzeniem, edycja i usuwaniem,
 * role zaznaczonego uzytkownika i kategorie (typy), do ktorych ma dostep.
 */
public class DesignerUsersManager extends Module {
	/**
	 * One type name serves several purposes: it fetches the object set, it keys the action texts
	 * in DefaultActionLocale, and it tells the create and edit actions which type they work on.
	 */
	private static final String TYPE = "designer-users";

	private final Selector usersSelector;
	private final Selector rolesSelector;
	private final Selector typesSelector;

	public DesignerUsersManager(Session session) {
		super(session, "DS_USERS_MANAGER", Language.getText("users.module-title"));
		PalioEnvironment env = session.palio();
		ObjectSetModel all = (ObjectSetModel) env.all(TYPE);
		Selector list = GenericComponents.createDefaultListSelector(env, all, true);
		ActionLocale locale = new DefaultActionLocale(TYPE);
		// The list is wrapped with a titled menu that holds the three edit actions and a refresh
		// action on the same object set; the returned selector is the one used from here on.
		usersSelector = MenuFactory.appendSmallTopMenu(
			list,
			Language.getText("designer-users.title"),
			new Object[] {
				ActionBuilder.action_create_form(list, TYPE, env, Dynamic.factory(new MethodInvocation(this, "createForm"), Boolean.FALSE), locale),
				ActionBuilder.action_delete_selected(list, env, locale),
				ActionBuilder.action_edit_form(list, TYPE, env, Dynamic.factory(new MethodInvocation(this, "createForm"), Boolean.TRUE), locale)
			},
			new Object[] { ActionBuilder.defaultRefreshAction(all) });
		// The roles pane and the types pane are both built from the wrapped selector, so each one
		// is tied to the user chosen there.
		rolesSelector = env.designerRoles.createSelectionPane(usersSelector);
		typesSelector = env.types.createSelectorForDesignerUsers(usersSelector);
	}

	/** Formularz uzytkownika; przy edycji puste haslo zostawia dotychczasowe. */
	public Form createForm(boolean edition) {
		StandardForm form = new StandardForm();
		FormUtils.addStringField(form, "login", Language.getText("designer-users.login"), true, 100);
		FormUtils.addStringField(form, "firstName", Language.getText("designer-users.first-name"), false, 100);
		FormUtils.addStringField(form, "lastName", Language.getText("designer-users.last-name"), false, 100);
		// When a user is created the password is required and labelled as the password; when one
		// is edited it is optional and labelled as a new password.
		FormUtils.addStringField(form, "password", Language.getText(edition ? "designer-users.new-password" : "designer-users.password"), !edition, 0);
		form.getPane().setBorder(Borders.empty4Pixels);
		return form;
	}

	public Container createContentPane() {
		// Users are on the left, and roles sit above types on the right.
		return Swing.splitHorizontal(usersSelector.getPane(), Swing.splitVertical(rolesSelector.getPane(), typesSelector.getPane()));
	}

	public void requestFocus() {
		usersSelector.getControl().requestFocus();
	}

	public void showItem(Object item) {
		// Items that are not an OmeaObjectId are ignored, and if the selector vetoes the change,
		// the current selection stays as it is.
		if (item instanceof OmeaObjectId) try {
			usersSelector.setSelectedItem(item);
		} catch (VetoException ex) {
			// odrzucona zmiana zaznaczenia jest pomijana
		}
	}
}
