// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui.input;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public final class InputDialog {

    private InputDialog() {
    }

    /** A modal one-line input; the text, or null when cancelled. */
    public static String getUserInput(Component parent, String prompt) {
        String title = ResourceBundle.getBundle("torn/text/dialogs").getString("input.title");
        Object value = JOptionPane.showInputDialog(parent, prompt, title, JOptionPane.QUESTION_MESSAGE, null, null,
                null);
        return value == null ? null : value.toString();
    }
}
