// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.editors;

import java.awt.Component;

import torn.util.VetoException;

public interface Editor {
    Component getPane();

    void startEditing(Object item);

    void stopEditing();

    void cancelEditing() throws VetoException;
}
