// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui.form;

public interface FieldGetMethod {

    Object get(FormField field);
}
