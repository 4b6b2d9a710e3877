package solvitix.modules;

import solvitix.project.Session;
import solvitix.util.Language;
import solvitix.util.Shared;

import palio.application.gui.FormUtils;
import palio.application.util.CommonsLanguage;

import torn.gui.form.FlowFormLayout;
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
		StandardForm form = new StandardForm(new FlowFormLayout());
		FormUtils.addStringField(form, "code", CommonsLanguage.getText("generics.code"), true, 256);
		form.nextLine();
		FormUtils.addStringField(form, "name", CommonsLanguage.getText("generics.name"), false, 100);
		form.nextLine();
		FormUtils.addTextAreaField(form, "description", CommonsLanguage.getText("generics.description"), false, 1000);
		form.nextLine();
		env.types.addChoiceField(form, "type", Language.getText("pages.type"), false);
		form.nextLine();
		Shared.addChoiceField(env, form, "body", Language.getText("pages.body"), "objects", false);
		return form;
	}
}
