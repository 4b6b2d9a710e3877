// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui;

import java.awt.event.ActionEvent;

import torn.util.Function;
import torn.util.Property;

public class GenericAction extends ExtendedAction {

    private final Function function;

    public GenericAction(String name, Property p1, Function f) {
        super(name, p1);
        function = f;
    }

    public GenericAction(String name, Property p1, Property p2, Function f) {
        super(name, p1, p2);
        function = f;
    }

    public GenericAction(String name, Property p1, Property p2, Property p3, Function f) {
        super(name, p1, p2, p3);
        function = f;
    }

    public void actionPerformed(ActionEvent e) {
        function.invoke();
    }
}
