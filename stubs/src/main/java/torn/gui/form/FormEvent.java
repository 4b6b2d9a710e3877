// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui.form;

import java.util.EventObject;

public class FormEvent extends EventObject {

    public static final Object ALL_FIELDS = new Object() {
        public String toString() {
            return "ALL_FIELDS";
        }
    };

    private final Object fieldId;

    public FormEvent(Form source, Object fieldId) {
        super(source);
        this.fieldId = fieldId;
    }

    public Form getForm() {
        return (Form) getSource();
    }

    public Object getFieldId() {
        return fieldId;
    }
}
