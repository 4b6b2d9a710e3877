// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.functions.DynamicFunction;

public class ChoiceFunction<K, V> extends DynamicFunction<K, V> {
    private final ObjectFunctionModel<? super K, ?> condition;
    private final Object ifTrue;
    private final Object ifFalse;

    public ChoiceFunction(ObjectFunctionModel<? super K, ?> condition, Object ifTrue, Object ifFalse) {
        this.condition = condition;
        this.ifTrue = ifTrue;
        this.ifFalse = ifFalse;
        for (Object part : new Object[] {condition, ifTrue, ifFalse}) {
            if (part instanceof ObjectFunctionModel) {
                useAnotherTransfers((ObjectFunctionModel<?, ?>) part);
                ((ObjectFunctionModel<?, ?>) part).addObjectChangesListener(this);
            }
        }
    }

    private static ObjectSpace space(Object branch) {
        if (branch instanceof ObjectFunctionModel) {
            return ((ObjectFunctionModel<?, ?>) branch).getResultSpace();
        }
        return branch == null ? Spaces.onlyNull : Spaces.javaClass(branch.getClass());
    }

    public ObjectSpace getParameterSpace() {
        return condition.getParameterSpace();
    }

    public ObjectSpace getResultSpace() {
        return Spaces.union(space(ifTrue), space(ifFalse));
    }

    @SuppressWarnings("unchecked")
    public V getResult(K object) throws ResultUnavailableException {
        Object branch = Boolean.TRUE.equals(condition.getResult(object)) ? ifTrue : ifFalse;
        if (branch instanceof ObjectFunctionModel) {
            return (V) ((ObjectFunctionModel<Object, ?>) branch).getResult(object);
        }
        return (V) branch;
    }
}
