// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.models;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.gui.models.ObjectSetModel;

public interface OmeaObjectSetModel extends ObjectSetModel<OmeaObjectId> {
}
