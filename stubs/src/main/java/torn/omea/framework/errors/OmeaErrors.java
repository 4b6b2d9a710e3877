// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.errors;

import torn.omea.framework.core.OmeaObjectId;

public class OmeaErrors {

    public static OmeaException contextNotConnected() {
        return new OmeaException("Context is not connected");
    }

    public static OmeaObjectDoesNotExistException objectDoesNotExist(OmeaObjectId id) {
        return new OmeaObjectDoesNotExistException("Object does not exist: " + id, id);
    }

    public static OmeaObjectUnavailableException objectUnavailable(OmeaObjectId id) {
        return new OmeaObjectUnavailableException("Object not loaded yet: " + id, id);
    }

    public static OmeaException readOnly(OmeaObjectId id) {
        return new OmeaException("Object is not editable: " + id);
    }
}
