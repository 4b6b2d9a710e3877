// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.stdframe;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/** A message, an indeterminate progress bar and a stop button. */
public class WaitDialog extends JDialog {

    private Runnable stopAction;
    private final JButton button;

    public WaitDialog(Frame owner, String title, boolean modal, String text, String buttonText) {
        super(owner, title, modal);
        button = build(text, buttonText);
    }

    public WaitDialog(Dialog owner, String title, boolean modal, String text, String buttonText) {
        super(owner, title, modal);
        button = build(text, buttonText);
    }

    private JButton build(String text, String buttonText) {
        JPanel pane = new JPanel(new BorderLayout(0, 8));
        pane.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        pane.add(new JLabel(text), BorderLayout.NORTH);
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        pane.add(bar, BorderLayout.CENTER);
        JButton b = new JButton(buttonText);
        b.setEnabled(false);
        b.addActionListener(e -> stop());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        buttons.add(b);
        pane.add(buttons, BorderLayout.SOUTH);
        setContentPane(pane);
        setResizable(false);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                stop();
            }
        });
        return b;
    }

    /** Run when the user presses the button; without one the button stays disabled. */
    public void setStopAction(Runnable r) {
        stopAction = r;
        button.setEnabled(r != null);
    }

    private void stop() {
        if (stopAction != null) {
            button.setEnabled(false);
            stopAction.run();
        }
    }
}
