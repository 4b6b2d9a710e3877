/*
 * Computes a path string for an object in a tree. It follows the parent reference upward from the
 * parameter, takes the attribute value at each step, and joins the values from root to object with
 * "/". Both attribute and parent are evaluated on cached data only, so their unavailable or
 * does-not-exist exceptions propagate to the caller.
 */
package torn.omea.gui.functions;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.functions.Reference;
import torn.omea.framework.functions.Tracer;

// Sciezka obiektu w drzewie: wartosci atrybutu od korzenia az do obiektu, oddzielone ukosnikiem

public class PathFunction implements OmeaFunctionModel {
    /**
     * Placed only between path parts, never before the first or after the last.
     */
    public static final String SEPARATOR = "/";

    private final OmeaIdFunction source;
    private final Reference parent;
    private final OmeaFunctionModel attribute;

    public PathFunction(final OmeaIdFunction source, final Reference parent, final OmeaFunctionModel attribute) {
        this.source = source;
        this.parent = parent;
        this.attribute = attribute;
    }

    public OmeaPool getParameterPool() {
        return source.getParameterPool();
    }

    public Class getResultClass() {
        return String.class;
    }

    // parent i attribute same stosuja juz source, wiec idziemy po identyfikatorach parametru
    public Object getCachedResult(final OmeaContext context, final OmeaObjectId parameter, final Tracer tracer)
            throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException {
        final LinkedList<String> parts = new LinkedList<String>();
        final Set<OmeaObjectId> visited = new HashSet<OmeaObjectId>();

        // The visited set stops the walk on a cycle. Example: A's parent is B and B's parent is A.
        // Evaluating A gives "b/a" and then stops when A comes up again.
        for (OmeaObjectId current = parameter; current != null && visited.add(current); ) {
            final Object value = attribute.getCachedResult(context, current, tracer);
            // addFirst puts ancestors in front, so the root comes first. A null attribute becomes
            // an empty part, e.g. "root//leaf".
            parts.addFirst(value == null ? "" : value.toString());
            current = (OmeaObjectId) parent.getCachedResult(context, current, tracer);
        }

        // An object with no parent yields just its own value, with no separator.
        return String.join(SEPARATOR, parts);
    }
}
