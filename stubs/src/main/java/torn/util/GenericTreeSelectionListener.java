// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.util;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/** Calls target.methodName(TreeSelectionEvent), or target.methodName() when there is no such overload. */
public class GenericTreeSelectionListener extends GenericActionListener implements TreeSelectionListener {

    public GenericTreeSelectionListener(Object target, String methodName) {
        super(target, methodName);
    }

    public void valueChanged(TreeSelectionEvent e) {
        call(e);
    }
}
