// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui.form;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

public abstract class FormField {

    private final Object id;
    private final String label;
    final int flags;
    final List<FieldValidator> validators = new ArrayList<>();
    FieldGetMethod getMethod;
    FieldSetMethod setMethod;
    JLabel labelComponent;

    protected FormField(Object id, String label, int flags) {
        this.id = id;
        this.label = label;
        this.flags = flags;
    }

    public Object getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /** The control shown in the form, or null for an invisible field. */
    public abstract JComponent getComponent();

    /** The component that takes the keyboard focus (and receives the control style). */
    protected Component getEditor() {
        return getComponent();
    }

    public abstract Object getContentsImpl();

    public abstract void setContentsImpl(Object value);

    /** Checks what the control itself can tell (e.g. unparsable text) before the validators run. */
    protected void checkContents() throws FieldValidationException {
    }

    protected void setEnabled(boolean enabled) {
        if (getComponent() != null) {
            getComponent().setEnabled(enabled);
        }
        if (labelComponent != null) {
            labelComponent.setEnabled(enabled);
        }
    }
}
