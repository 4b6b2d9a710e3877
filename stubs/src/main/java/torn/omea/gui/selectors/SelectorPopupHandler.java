// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.selectors;

import javax.swing.JPopupMenu;

public class SelectorPopupHandler {
    public SelectorPopupHandler() {
    }

    public void performDoubleClick(Object object) {
    }

    public JPopupMenu createPopupMenu(Object object) {
        return null;
    }
}
