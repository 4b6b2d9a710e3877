/*
 * Describes roles for lists with a fixed roles icon, the key's string form as title, the name as
 * info and the description as hint.
 */
package solvitix.types;

import solvitix.project.PalioEnvironment;
import solvitix.util.PalioType;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.models.ObjectContentModel;
import torn.util.ResourceManager;

public class Roles extends PalioType {
	public Roles(PalioEnvironment env) {
		super(env);
	}

	public String type() {
		return "roles";
	}

	protected ObjectContentModel<OmeaObjectId> createContentForList() {
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
		content.add("icon", Functions.fixed(ResourceManager.getIcon("cool/roles.gif")));
		// The title shows the key, converted to text for display, rather than an attribute value.
		content.add("title", Functions.toString(key()));
		content.add("info", attribute(NAME));
		content.add("hint", attribute(DESCRIPTION));
		return content;
	}
	
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
}
