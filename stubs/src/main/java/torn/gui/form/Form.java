// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui.form;

import javax.swing.JComponent;

import torn.plug.DataSource;
import torn.plug.DataTarget;
import torn.util.Disposable;

public interface Form extends DataSource, DataTarget, Disposable {

    JComponent getPane();

    void setField(Object id, Object value);

    void validateContents() throws FieldValidationException;

    void acceptContents();

    void resetToAcceptedContents();

    void clear();

    void setEnabled(boolean enabled);

    void addFormListener(FormListener l);

    void removeFormListener(FormListener l);

    void focusDefaultField();

    void setFieldSetMethod(Object id, FieldSetMethod m);

    void setFieldGetMethod(Object id, FieldGetMethod m);
}
