// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui.form;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Lays a StandardForm's fields out side by side on a line, until the form's nextLine(). */
public class FlowFormLayout {

    private JPanel line;
    private int column;

    public FlowFormLayout() {
    }

    /** The first field of a line keeps its label in the form's label column; the others follow on the line. */
    void addField(StandardForm form, JLabel label, JComponent control, boolean stretch) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.NORTHWEST;
        if (line == null) {
            line = new JPanel(new GridBagLayout());
            column = 0;
            form.addRow(label.getText().isEmpty() ? null : label, line);
        } else if (!label.getText().isEmpty()) {
            gc.gridx = column++;
            gc.insets = new Insets(0, 8, 0, 2);
            line.add(label, gc);
        }
        gc.gridx = column++;
        gc.insets = new Insets(0, column == 1 ? 0 : 2, 0, 0);
        gc.weightx = 1;
        gc.fill = stretch ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        if (stretch) {
            gc.weighty = 1;
            form.stretchRow(line);
        }
        line.add(control, gc);
    }

    void nextLine() {
        line = null;
    }
}
