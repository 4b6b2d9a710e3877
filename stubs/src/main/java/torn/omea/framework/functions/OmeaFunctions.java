// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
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

    /** Evaluates a function for an object at hand: its own slots are read from it, other objects through context.get. */
    public static Object evaluate(OmeaFunctionModel function, OmeaContext context, OmeaObject object) throws OmeaException {
        if (function instanceof Self) {
            return object.getId();
        }
        if (function instanceof Attribute) {
            OmeaObject target = follow(((Attribute) function).source, context, object);
            return target == null ? null : target.getAttribute(((Attribute) function).slot);
        }
        if (function instanceof Reference) {
            OmeaObject target = follow(((Reference) function).getSource(), context, object);
            return target == null ? null : target.getReference(((Reference) function).getSlot());
        }
        return function.getCachedResult(context, object.getId(), null);
    }

    private static OmeaObject follow(OmeaIdFunction path, OmeaContext context, OmeaObject object) throws OmeaException {
        OmeaObjectId id = (OmeaObjectId) evaluate(path, context, object);
        return id == null ? null : id.equals(object.getId()) ? object : context.get(id);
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

    public static OmeaFunctionModel attribute(String slot, OmeaIdFunction source) {
        return new Attribute(slot, source);
    }

    public static OmeaIdFunction reference(OmeaPool pool, String slot) {
        return new Reference(slot, self(pool));
    }

    public static Reference reference(String slot, OmeaIdFunction source) {
        return new Reference(slot, source);
    }
}
