/*
 * Describes designer users for lists. Each row is titled by its login and has a hint with the full
 * name built from the first and last name. getList creates a list of all designer users, sorted by
 * login, on its first call and keeps it for later calls.
 */
package solvitix.types;

import solvitix.project.PalioEnvironment;
import solvitix.util.PalioType;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.functions.DynamicFunction;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.utils.JavaUtils;

public class DesignerUsers extends PalioType {
	public DesignerUsers(PalioEnvironment environment) {
		super(environment);
	}

	public String type() {
		return "designer-users";
	}
	
	protected ObjectContentModel<OmeaObjectId> createContentForList() {
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
		final ObjectFunctionModel<OmeaObjectId, ?> firstName = attribute(FIRST_NAME);
		final ObjectFunctionModel<OmeaObjectId, ?> lastName = attribute(LAST_NAME);
		content.add("title", attribute(LOGIN));

		/** Full name built from whichever of first and last name are present. */
		class NameFunction extends DynamicFunction<OmeaObjectId, String> {
			public NameFunction() {
				// Borrowing both attributes' transfers and listening to both lets the hint refresh
				// when either name changes.
				useAnotherTransfers(firstName);
				useAnotherTransfers(lastName);
				firstName.addObjectChangesListener(this);
				lastName.addObjectChangesListener(this);
			}

			public ObjectSpace getParameterSpace() {
				return DesignerUsers.this.space();
			}

			public ObjectSpace getResultSpace() {
				return Spaces.string();
			}

			public String getResult(OmeaObjectId object) throws
				ResultUnavailableException
			{
				String _firstName = (String) firstName.getResult(object);
				String _lastName = (String) lastName.getResult(object);
				// Emptiness is whatever JavaUtils.isEmpty accepts. For example, "Ann" and "Lee"
				// give "Ann Lee", "Ann" with no last name gives "Ann", and neither name gives
				// null.
				if (JavaUtils.isEmpty(_firstName) && JavaUtils.isEmpty(_lastName))
					return null;
				else if (JavaUtils.isEmpty(_firstName))
					return _lastName;
				else if (JavaUtils.isEmpty(_lastName))
					return _firstName;
				else
					return _firstName + ' ' + _lastName;
			}
		}

		content.add("hint", new NameFunction());

		return content;
	}
	
	/**
	 * Cached list, built lazily by getList and shared by every caller after that.
	 */
	private ObjectListModel<OmeaObjectId> list = null;
	public ObjectListModel<OmeaObjectId> getList() {
		if (list == null)
			list = new SetBasedListModel(env.all(type()), attribute(LOGIN), Comparators.default_ascending);
		return list;
	}

	private static final String LOGIN = "login";
	private static final String FIRST_NAME = "firstName";
	private static final String LAST_NAME = "lastName";
}
