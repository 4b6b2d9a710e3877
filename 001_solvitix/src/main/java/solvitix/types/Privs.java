/*
 * Describes privileges for lists with a fixed key icon, the name as title and the description as
 * hint.
 */
package solvitix.types;

import solvitix.project.PalioEnvironment;
import solvitix.util.PalioType;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.models.ObjectContentModel;
import torn.util.ResourceManager;

/**
 * Privileges known by the designer.
 */
public class Privs extends PalioType {
	public Privs(PalioEnvironment environment) {
		super(environment);
	}

	public String type() {
		return "privs";
	}
	
	protected ObjectContentModel<OmeaObjectId> createContentForList() {
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
		content.add("icon", Functions.fixed(ResourceManager.getIcon("cool/key.gif")));
		// Both attributes come from generator(), not from the attribute helper that the other
		// types use.
		content.add("title", generator().attribute(NAME));
		content.add("hint", generator().attribute(DESCRIPTION));
		return content;
	}

	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
}
