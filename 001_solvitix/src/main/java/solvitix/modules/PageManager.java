/*
 * Categorized manager for pages. Its form is the common element form with one more line, holding a
 * "body" choice field that offers items of the objects type.
 */
package solvitix.modules;

import solvitix.project.Session;
import solvitix.util.Language;
import solvitix.util.Shared;

import torn.gui.form.Form;
import torn.gui.form.StandardForm;

/**
 * Strony w kategoriach; trescia strony jest tresc wybranego obiektu.
 */
public class PageManager extends CategorizedManager {
	public PageManager(Session session) {
		super(session, "PAGE_MANAGER", session.palio().pages);
	}

	public Form createForm() {
		StandardForm form = createElementForm();
		form.nextLine();
		Shared.addChoiceField(env, form, "body", Language.getText("pages.body"), "objects", false);
		return form;
	}
}
