// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.stdframe;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/** Login and password with OK and Cancel; the delegate decides. */
public class LoginDialog extends JDialog {

    public interface Delegate {

        boolean login(LoginDialog dialog, String login, String password);

        void cancel(LoginDialog dialog);
    }

    private final JTextField loginField = new JTextField(16);
    private final JPasswordField passwordField = new JPasswordField(16);
    private Delegate delegate;

    public LoginDialog(String title, Image icon, boolean cancelEnabled) {
        super((Frame) null, title, false);
        ResourceBundle bundle = ResourceBundle.getBundle("torn/text/dialogs");
        if (icon != null) {
            setIconImage(icon);
        }
        JPanel fields = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0;
        fields.add(new JLabel(bundle.getString("loginDialog.login")), c);
        fields.add(loginField, c);
        c.gridy = 1;
        fields.add(new JLabel(bundle.getString("loginDialog.password")), c);
        fields.add(passwordField, c);

        JButton ok = new JButton(bundle.getString("ok"));
        ok.addActionListener(e -> ok());
        JButton cancel = new JButton(bundle.getString("cancel"));
        cancel.addActionListener(e -> cancel());
        cancel.setVisible(cancelEnabled);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        JPanel pane = new JPanel(new BorderLayout());
        pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 6, 10));
        pane.add(fields, BorderLayout.CENTER);
        pane.add(buttons, BorderLayout.SOUTH);
        setContentPane(pane);
        getRootPane().setDefaultButton(ok);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (cancelEnabled) {
                    cancel();
                }
            }
        });
        pack();
        setLocationRelativeTo(null);
    }

    public void setDelegate(Delegate d) {
        delegate = d;
    }

    private void ok() {
        String password = new String(passwordField.getPassword());
        if (delegate == null || delegate.login(this, loginField.getText(), password)) {
            passwordField.setText("");
            setVisible(false);
        } else {
            passwordField.selectAll();
            passwordField.requestFocusInWindow();
        }
    }

    private void cancel() {
        setVisible(false);
        if (delegate != null) {
            delegate.cancel(this);
        }
    }
}
