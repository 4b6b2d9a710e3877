// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.functions.DynamicFunction;

public class IsNullFeature<K> extends DynamicFunction<K, Boolean> {
    private final ObjectFunctionModel<K, ?> function;

    public IsNullFeature(ObjectFunctionModel<K, ?> function) {
        this.function = function;
        useAnotherTransfers(function);
        function.addObjectChangesListener(this);
    }

    public ObjectSpace getParameterSpace() {
        return function.getParameterSpace();
    }

    public ObjectSpace getResultSpace() {
        return Spaces.javaClass(Boolean.class);
    }

    public Boolean getResult(K object) throws ResultUnavailableException {
        return function.getResult(object) == null;
    }
}
