// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

public class Reference implements OmeaIdFunction {

    private final String slot;
    private final OmeaIdFunction source;

    public Reference(String slot, OmeaIdFunction source) {
        if (!source.getResultPool().isReference(slot)) {
            throw new IllegalArgumentException("No reference " + slot + " in pool " + source.getResultPool().getId());
        }
        this.slot = slot;
        this.source = source;
    }

    public String getSlot() {
        return slot;
    }

    public OmeaIdFunction getSource() {
        return source;
    }

    public OmeaPool getParameterPool() {
        return source.getParameterPool();
    }

    public OmeaPool getResultPool() {
        return source.getResultPool().getReferencedPool(slot);
    }

    public Class getResultClass() {
        return OmeaObjectId.class;
    }

    public Object getCachedResult(OmeaContext context, OmeaObjectId parameter, Tracer tracer)
            throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException {
        OmeaObjectId id = (OmeaObjectId) source.getCachedResult(context, parameter, tracer);
        return id == null ? null : OmeaFunctions.read(context, id, tracer).getReference(slot);
    }
}
