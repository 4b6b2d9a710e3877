/*
 * Describes object types by their name and offers them as a choice field in forms. listModel
 * builds a single sorted list of all object types on its first call and reuses it after that.
 * addChoiceField wraps that list for Swing and attaches the environment's cell renderer.
 */
package solvitix.types;

import javax.swing.ListModel;

import solvitix.project.PalioEnvironment;
import solvitix.util.PalioType;

import palio.application.gui.FormUtils;

import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.swing.SwingModels;

public class ObjectTypes extends PalioType {
	public String type() {
		return "object-types";
	}

	public ObjectTypes(PalioEnvironment env) {
		super(env);
	}

	protected ObjectContentModel<OmeaObjectId> createContentForList() {
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
		content.add("title", attribute("name"));
		return content;
	}

	private ObjectListModel listModel = null;

	public ObjectListModel listModel() {
		if (listModel == null) {
			OmeaObjectSetModel items = env.all(type());
			// Sorted ascending by name, the same attribute that is shown as the title.
			listModel = new SetBasedListModel(items, attribute("name"), Comparators.default_ascending);
		} 
		return listModel;
	}

	public void addChoiceField(StandardForm form, String fieldId, String description) {
		// Each call makes a new Swing wrapper, but every wrapper sits over the same cached list.
		ListModel listModel = SwingModels.createList(listModel(), contentForList());

		FormUtils.addChoiceField(form, fieldId,
								description, true, listModel, null);
		form.setRendererForField(fieldId, env.listCellRenderer());
	}

}
