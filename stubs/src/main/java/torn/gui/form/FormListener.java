// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui.form;

import java.util.EventListener;

public interface FormListener extends EventListener {

    void fieldAdded(FormEvent e);

    void dataChanged(FormEvent e);
}
