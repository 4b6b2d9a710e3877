// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

public class OmeaFunctions {

    private static final class Self implements OmeaIdFunction {

        private final OmeaPool pool;

        Self(OmeaPool pool) {
            this.pool = pool;
        }

        public OmeaPool getParameterPool() {
            return pool;
        }

        public OmeaPool getResultPool() {
            return pool;
        }

        public Class getResultClass() {
            return OmeaObjectId.class;
        }

        public Object getCachedResult(OmeaContext context, OmeaObjectId parameter, Tracer tracer) {
            return parameter;
        }
    }

    private static final class Key implements OmeaFunctionModel {

        private final OmeaPool pool;

        Key(OmeaPool pool) {
            this.pool = pool;
        }

        public OmeaPool getParameterPool() {
            return pool;
        }

        public Class getResultClass() {
            return pool instanceof SimplePool ? ((SimplePool) pool).getKeyClass() : OmeaObjectId.class;
        }

        public Object getCachedResult(OmeaContext context, OmeaObjectId parameter, Tracer tracer) {
            return parameter instanceof SimplePool.Id ? ((SimplePool.Id) parameter).getKey() : parameter;
        }
    }

    private static final class Attribute implements OmeaFunctionModel {

        private final String slot;
        private final OmeaIdFunction source;

        Attribute(String slot, OmeaIdFunction source) {
            if (!source.getResultPool().isAttribute(slot)) {
                throw new IllegalArgumentException("No attribute " + slot + " in pool " + source.getResultPool().getId());
            }
            this.slot = slot;
            this.source = source;
        }

        public OmeaPool getParameterPool() {
            return source.getParameterPool();
        }

        public Class getResultClass() {
            return source.getResultPool().getAttributeClass(slot);
        }

        public Object getCachedResult(OmeaContext context, OmeaObjectId parameter, Tracer tracer)
                throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException {
            OmeaObjectId id = (OmeaObjectId) source.getCachedResult(context, parameter, tracer);
            return id == null ? null : read(context, id, tracer).getAttribute(slot);
        }
    }

    static OmeaObject read(OmeaContext context, OmeaObjectId id, Tracer tracer)
            throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException {
        if (tracer != null) {
            tracer.objectRead(id);
        }
        OmeaObject object = context.getCached(id, false);
        if (object == null) {
            throw OmeaErrors.objectUnavailable(id);
        }
        return object;
    }

    public static OmeaIdFunction self(OmeaPool pool) {
        return new Self(pool);
    }

    public static OmeaFunctionModel key(OmeaPool pool) {
        return new Key(pool);
    }

    public static OmeaFunctionModel attribute(OmeaPool pool, String slot) {
        return new Attribute(slot, self(pool));
    }

    public static OmeaIdFunction reference(OmeaPool pool, String slot) {
        return new Reference(slot, self(pool));
    }
}
