// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui.form;

import torn.util.ValidationException;

public class FieldValidationException extends ValidationException {

    private final Object fieldId;

    public FieldValidationException(Object fieldId, String message) {
        super(message);
        this.fieldId = fieldId;
    }

    public Object getFieldId() {
        return fieldId;
    }
}
