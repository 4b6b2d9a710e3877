// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.functions.DynamicFunction;

public class AffinityFeature extends DynamicFunction<Object, Boolean> implements ObjectSetListener<Object> {
    private final ObjectSetModel<?> set;

    public AffinityFeature(ObjectSetModel<?> set) {
        this.set = set;
        useAnotherTransfers(set);
        set.addObjectSetListener(this);
        set.startLazyLoading();
    }

    public ObjectSpace getParameterSpace() {
        return Spaces.anything;
    }

    public ObjectSpace getResultSpace() {
        return Spaces.javaClass(Boolean.class);
    }

    public Boolean getResult(Object object) {
        return set.contains(object);
    }

    public void contentChanged() {
        allObjectsChanged();
    }

    public void objectInserted(Object object) {
        objectChanged(object);
    }

    public void objectRemoved(Object object) {
        objectChanged(object);
    }
}
