// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui.form;

public interface FieldSetMethod {

    void set(FormField field, Object value);
}
