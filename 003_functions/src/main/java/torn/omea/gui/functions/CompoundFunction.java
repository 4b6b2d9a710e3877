/*
 * Combines several function models into one, trying each member in constructor order and returning
 * the first result whose parameter space accepts the object. The parameter and result spaces are
 * unions of the members' spaces, built once on first request and then cached. The constructor
 * registers this object as a change listener on every member and merges their transfer state into
 * its own, so member events reach listeners through the inherited DynamicFunction plumbing.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

public class CompoundFunction <X,Y> extends DynamicFunction<X,Y> {
    /**
     * Order matters: when parameter spaces overlap, the earlier member always answers.
     */
    private final ObjectFunctionModel<? super X,? extends Y>[] functions;
    private ObjectSpace parameterSpace;
    private ObjectSpace resultSpace;

    public CompoundFunction(ObjectFunctionModel<? super X, ? extends Y>... functions) {
        this.functions = functions;

        for (final ObjectFunctionModel<? super X, ? extends Y> function : functions) {
            function.addObjectChangesListener(this);
            this.useAnotherTransfers(function);
        }
    }

    public ObjectSpace getParameterSpace() {
        final ObjectSpace[] spaces = new ObjectSpace[functions.length];

        for (int i = 0, l=functions.length; i < l; i++) {
            spaces[i] = functions[i].getParameterSpace();
        }

        // The union is built only on the first call, so later changes to a member's space are not
        // reflected.
        if (parameterSpace == null) parameterSpace = Spaces.union(spaces);
        return parameterSpace;
    }

    public ObjectSpace getResultSpace() {
        final ObjectSpace[] spaces = new ObjectSpace[functions.length];

        for (int i = 0, l=functions.length; i < l; i++) {
            spaces[i] = functions[i].getResultSpace();
        }

        if (resultSpace == null) resultSpace = Spaces.union(spaces);
        return resultSpace;
    }

    public Y getResult(final X object) throws ResultUnavailableException {
        for (final ObjectFunctionModel<? super X, ? extends Y> objectFunctionModel : functions) {
            // First match wins; with members over Integer and Number, an Integer goes to the first
            // member and a Double to the second.
            if (objectFunctionModel.getParameterSpace().isValid(object)) {
                return objectFunctionModel.getResult(object);
            }
        }

        // This is also reached for every object when no functions were passed, and it is an
        // unchecked exception, not ResultUnavailableException.
        throw new RuntimeException("Cannot handle object: " + object);
    }
}
