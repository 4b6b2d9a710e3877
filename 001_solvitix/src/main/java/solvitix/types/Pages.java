/*
 * Describes pages for lists: a fixed page icon, the code as title, the name as info and the
 * description as hint. This is the same layout as Objects, without the flag.
 */
package solvitix.types;

import solvitix.project.PalioEnvironment;
import solvitix.util.PalioType;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.models.ObjectContentModel;

public class Pages extends PalioType {
	public Pages(PalioEnvironment env) {
		super(env);
	}

	public String type() {
		return "pages";
	}
	
	protected ObjectContentModel<OmeaObjectId> createContentForList() {
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
		content.add("icon", PalioEnvironment.icon_page);
		content.add("title", attribute(CODE));
		content.add("info", attribute(NAME));
		content.add("hint", attribute(DESCRIPTION));
		return content;
	}

	private static final String CODE = "code";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
}
