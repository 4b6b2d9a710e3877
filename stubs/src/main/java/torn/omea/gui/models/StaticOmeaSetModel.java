// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.OmeaObjectSetModel;

public class StaticOmeaSetModel extends StaticSetModel<OmeaObjectId> implements OmeaObjectSetModel {
    public StaticOmeaSetModel(OmeaContext context, String poolName) {
        super(Spaces.omeaPool(context.getMetaData().getPool(poolName)));
    }
}
