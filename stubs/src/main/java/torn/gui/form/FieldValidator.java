// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui.form;

public interface FieldValidator {

    void validate(Form form, Object fieldId, Object value) throws FieldValidationException;
}
