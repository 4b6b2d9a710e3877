// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.queries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;

public class Queries {

    private abstract static class PoolQuery implements Query {

        private final OmeaPool pool;

        PoolQuery(OmeaPool pool) {
            if (pool == null) {
                throw new NullPointerException("pool");
            }
            this.pool = pool;
        }

        public OmeaPool getPool() {
            return pool;
        }
    }

    public static final class All extends PoolQuery {

        All(OmeaPool pool) {
            super(pool);
        }

        public boolean accepts(OmeaContext context, OmeaObject object) {
            return object.getPool().equals(getPool());
        }
    }

    public static final class None extends PoolQuery {

        None(OmeaPool pool) {
            super(pool);
        }

        public boolean accepts(OmeaContext context, OmeaObject object) {
            return false;
        }
    }

    public static final class Is extends PoolQuery {

        private final OmeaObjectId id;

        Is(OmeaObjectId id) {
            super(id.getPool());
            this.id = id;
        }

        public OmeaObjectId getId() {
            return id;
        }

        public boolean accepts(OmeaContext context, OmeaObject object) {
            return id.equals(object.getId());
        }
    }

    public static final class And extends PoolQuery {

        private final Query a;
        private final Query b;

        And(Query a, Query b) {
            super(a.getPool());
            if (!a.getPool().equals(b.getPool())) {
                throw new IllegalArgumentException("Queries over different pools: " + a.getPool() + ", " + b.getPool());
            }
            this.a = a;
            this.b = b;
        }

        public Query getFirst() {
            return a;
        }

        public Query getSecond() {
            return b;
        }

        public boolean accepts(OmeaContext context, OmeaObject object) throws OmeaException {
            return a.accepts(context, object) && b.accepts(context, object);
        }
    }

    private static final class RefAccessOneOf extends PoolQuery {

        private final String slot;
        private final Collection<Object> targets;

        RefAccessOneOf(OmeaPool pool, String slot, Collection<?> targets) {
            super(pool);
            if (!pool.isReference(slot)) {
                throw new IllegalArgumentException("No reference " + slot + " in pool " + pool.getId());
            }
            this.slot = slot;
            this.targets = new ArrayList<Object>(targets);
        }

        public boolean accepts(OmeaContext context, OmeaObject object) {
            return targets.contains(object.getReference(slot));
        }
    }

    private static final class Compare extends PoolQuery {

        private final OmeaFunctionModel function;
        private final Comparable<Object> value;
        private final int sign;

        @SuppressWarnings("unchecked")
        Compare(OmeaFunctionModel function, Object value, int sign) {
            super(function.getParameterPool());
            this.function = function;
            this.value = (Comparable<Object>) value;
            this.sign = sign;
        }

        public boolean accepts(OmeaContext context, OmeaObject object) throws OmeaException {
            Object result = OmeaFunctions.evaluate(function, context, object);
            return result != null && value.compareTo(result) * sign <= 0;
        }
    }

    private static final class Like extends PoolQuery {

        private final OmeaFunctionModel function;
        private final String pattern;
        private final boolean caseSensitive;
        private transient Pattern regex;

        Like(OmeaFunctionModel function, String pattern, boolean caseSensitive) {
            super(function.getParameterPool());
            this.function = function;
            this.pattern = pattern;
            this.caseSensitive = caseSensitive;
        }

        public boolean accepts(OmeaContext context, OmeaObject object) throws OmeaException {
            Object value = OmeaFunctions.evaluate(function, context, object);
            if (value == null) {
                return false;
            }
            if (regex == null) {
                StringBuilder re = new StringBuilder();
                String[] parts = pattern.split("%", -1);
                for (int i = 0; i < parts.length; i++) {
                    re.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
                }
                regex = Pattern.compile(re.toString(),
                        Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            }
            return regex.matcher(value.toString()).matches();
        }
    }

    public static Query all(OmeaPool pool) {
        return new All(pool);
    }

    public static Query none(OmeaPool pool) {
        return new None(pool);
    }

    public static Query is(OmeaObjectId id) {
        return new Is(id);
    }

    public static Query refAccessOneOf(OmeaPool pool, String slot, Collection targets) {
        return new RefAccessOneOf(pool, slot, targets);
    }

    public static Query refAccess(OmeaPool pool, String slot, OmeaObjectId target) {
        return new RefAccessOneOf(pool, slot, Collections.singletonList(target));
    }

    public static Query accessNull(OmeaPool pool, String slot) {
        return new RefAccessOneOf(pool, slot, Collections.singletonList(null));
    }

    public static Query and(Query a, Query b) {
        return new And(a, b);
    }

    /** The function's value as text matches the pattern, where % stands for any text. */
    public static Query isLike(OmeaFunctionModel function, String pattern, boolean caseSensitive) {
        return new Like(function, pattern, caseSensitive);
    }

    public static Query isAfterOrEqual(OmeaFunctionModel function, Object value) {
        return new Compare(function, value, 1);
    }

    public static Query isBeforeOrEqual(OmeaFunctionModel function, Object value) {
        return new Compare(function, value, -1);
    }
}
