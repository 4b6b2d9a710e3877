// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import torn.dynamic.MethodInvocation;

/** Calls target.methodName(ActionEvent), or target.methodName() when there is no such overload. */
public class GenericActionListener implements ActionListener {

    private final MethodInvocation method;

    public GenericActionListener(Object target, String methodName) {
        method = new MethodInvocation(target, methodName);
    }

    public void actionPerformed(ActionEvent e) {
        call(e);
    }

    protected void call(Object e) {
        if (method.accepts(e)) {
            method.invoke(e);
        } else {
            method.invoke();
        }
    }
}
