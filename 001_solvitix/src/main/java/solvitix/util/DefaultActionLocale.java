/*
 * Chooses texts for create, edit and delete actions of one object type. The type-specific key,
 * such as "tasks.create" for type "tasks", is used when the bundle has it; otherwise the generic
 * "actions.create" is used.
 */
package solvitix.util;

import palio.application.util.ActionLocale;

/**
 * Teksty akcji tworzenia/edycji/usuwania dla danego typu: klucze "&lt;typ&gt;.create" itd.,
 * a gdy ich brak - ogolne "actions.create" itd.
 */
public class DefaultActionLocale implements ActionLocale {
	private final String type;

	public DefaultActionLocale(String type) {
		this.type = type;
	}

	private String key(String suffix) {
		String key = type + '.' + suffix;
		// Only the existence of the specific key is checked here; the chosen key is then resolved
		// by Language.getText.
		return Language.hasText(key) ? key : "actions." + suffix;
	}

	public String creation() {
		return Language.getText(key("create"));
	}

	public String edition() {
		return Language.getText(key("edit"));
	}

	public String deletion() {
		return Language.getText(key("delete"));
	}

	public String confirmItemDeletion(String itemRepresentation) {
		// The item's text fills the first placeholder of the confirmation message.
		return Language.getText(key("delete-confirm"), itemRepresentation);
	}

	public String confirmItemsDeletion() {
		return Language.getText(key("delete-many-confirm"));
	}
}
