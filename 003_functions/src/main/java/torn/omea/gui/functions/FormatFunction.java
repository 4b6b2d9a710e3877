/*
 * Function that turns each result of a source function into text using a java.text.Format, over
 * the same parameters as the source. It registers itself as a change listener of the source and
 * reuses its transfer state, so changes and loading progress pass straight through.
 */
package torn.omea.gui.functions;

import java.text.Format;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

public class FormatFunction <K> extends DynamicFunction<K,String> {
    private final ObjectFunctionModel<K,?> source;
    private final Format format;

    public FormatFunction(final ObjectFunctionModel<K,?> source, final Format format) {
        this.source = source;
        this.format = format;
        // Listening to the source lets source changes reach this function's own listeners, as its
        // results are derived from the source.
        source.addObjectChangesListener(this);
        this.useAnotherTransfers(source);
    }

    public ObjectSpace getParameterSpace() {
        return source.getParameterSpace();
    }

    public ObjectSpace getResultSpace() {
        return Spaces.string();
    }

    public String getResult(final K object) throws ResultUnavailableException {
        final Object value = source.getResult(object);
        // A null source value stays null rather than being passed to the Format.
        return value == null ? null : format.format(value);
    }
}
