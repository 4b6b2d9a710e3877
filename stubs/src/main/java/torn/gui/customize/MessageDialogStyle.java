// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.gui.customize;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/** How the toolkit shows its messages; replaceable globally. */
public abstract class MessageDialogStyle {

    private static MessageDialogStyle global = new OptionPaneStyle();

    public static void setGlobalInstance(MessageDialogStyle style) {
        global = style != null ? style : new OptionPaneStyle();
    }

    public static MessageDialogStyle getGlobalInstance() {
        return global;
    }

    public abstract void showErrorMessage(Component parent, String message);

    public abstract void showInfoMessage(Component parent, String message);

    public abstract void showWarningMessage(Component parent, String message);

    public abstract int showConfirmDialog(Component parent, String message, String title, int optionType);

    public abstract Object showInputDialog(Component parent, String message, String title, Object[] selections,
            Object initialSelection);

    private static class OptionPaneStyle extends MessageDialogStyle {

        private static String text(String key) {
            return ResourceBundle.getBundle("torn/text/dialogs").getString(key);
        }

        public void showErrorMessage(Component parent, String message) {
            JOptionPane.showMessageDialog(parent, message, text("error"), JOptionPane.ERROR_MESSAGE);
        }

        public void showInfoMessage(Component parent, String message) {
            JOptionPane.showMessageDialog(parent, message, text("information"), JOptionPane.INFORMATION_MESSAGE);
        }

        public void showWarningMessage(Component parent, String message) {
            JOptionPane.showMessageDialog(parent, message, text("warning"), JOptionPane.WARNING_MESSAGE);
        }

        public int showConfirmDialog(Component parent, String message, String title, int optionType) {
            return JOptionPane.showConfirmDialog(parent, message, title, optionType);
        }

        public Object showInputDialog(Component parent, String message, String title, Object[] selections,
                Object initialSelection) {
            return JOptionPane.showInputDialog(parent, message, title, JOptionPane.QUESTION_MESSAGE, null,
                    selections, initialSelection);
        }
    }
}
