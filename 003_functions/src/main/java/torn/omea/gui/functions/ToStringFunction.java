/*
 * Function that returns toString of a master function's result for each parameter. It listens to
 * the master for changes and reuses its transfer state, so updates and loading progress pass
 * through unchanged.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

public class ToStringFunction <K> extends DynamicFunction<K,String> {
    private final ObjectFunctionModel<K,?> master;

    public ToStringFunction(final ObjectFunctionModel<K,?> master) {
        this.master = master;
        // This function's results are derived from the master, so master changes must reach this
        // function's listeners.
        master.addObjectChangesListener(this);
        this.useAnotherTransfers(master);
    }

    public ObjectSpace getParameterSpace() {
        return master.getParameterSpace();
    }

    public ObjectSpace getResultSpace() {
        return Spaces.string();
    }

    public String getResult(final K object) throws ResultUnavailableException {
        final Object value = master.getResult(object);
        // A null master value gives null rather than the text "null".
        return value == null ? null : value.toString();
    }
}
