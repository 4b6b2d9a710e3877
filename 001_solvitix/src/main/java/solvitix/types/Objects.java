/*
 * Describes objects for lists with a fixed objects icon, the code as title, the name as info and
 * the description as hint, plus a flag icon. The flag checks page bodies before task objects, so
 * an object found in both sets shows the page icon.
 */
package solvitix.types;

import solvitix.project.PalioEnvironment;
import solvitix.util.PalioType;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.models.AffinityFeature;
import torn.omea.gui.models.ChoiceFunction;
import torn.omea.gui.models.ObjectContentModel;

public class Objects extends PalioType {
	public String type() {
		return "objects";
	}

	public Objects(PalioEnvironment env) {
		super(env);
	}

	protected ObjectContentModel<OmeaObjectId> createContentForList() {
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
		content.add("icon", PalioEnvironment.icon_objects);
		// page icon for page bodies, task icon for task objects, empty otherwise
		content.add("flag",
					new ChoiceFunction(
							new AffinityFeature(env.pageBodies()),
							PalioEnvironment.icon_page,
							new ChoiceFunction
								(new AffinityFeature(env.taskObjects()),
								 PalioEnvironment.icon_task,
								 PalioEnvironment.icon_empty)
					)
		);
		content.add("title", attribute(CODE));
		content.add("info", attribute(NAME));
		content.add("hint", attribute(DESCRIPTION));
		return content;
	}

	private static final String CODE = "code";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";

}
