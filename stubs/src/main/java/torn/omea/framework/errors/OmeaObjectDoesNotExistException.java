// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.errors;

import torn.omea.framework.core.OmeaObjectId;

public class OmeaObjectDoesNotExistException extends OmeaException {

    private final OmeaObjectId objectId;

    public OmeaObjectDoesNotExistException(String message, OmeaObjectId objectId) {
        super(message);
        this.objectId = objectId;
    }

    public OmeaObjectId getObjectId() {
        return objectId;
    }
}
