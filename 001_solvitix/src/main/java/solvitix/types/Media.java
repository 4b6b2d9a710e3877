/*
 * Describes media objects for lists: a fixed picture icon, the code as title, the name as info and
 * the description as hint.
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
 * Single media objects.
 */
public class Media extends PalioType {
	public Media(PalioEnvironment env) {
		super(env);
	}

	public String type() {
		return "media";
	}
	
	protected ObjectContentModel<OmeaObjectId> createContentForList() {
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
		// The icon is loaded once, when the content model is built, and the same icon is shown on
		// every row.
		content.add("icon", Functions.fixed(ResourceManager.getIcon("cool/picture.gif")));
		content.add("title", attribute(CODE));
		content.add("info", attribute(NAME));
		content.add("hint", attribute("description"));
		
		return content;
	}

	private static final String CODE = "code";
	private static final String NAME = "name";

}
