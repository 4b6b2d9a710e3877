/*
 * Singleton window that lists log records of level INFO and above and shows itself whenever one
 * arrives. getLogHandler supplies the handler that CommonsLogger attaches to its loggers; each
 * record it accepts is passed to the Swing event thread, added to the LogViewer and the frame
 * raised. The window also holds an explanation line, clear and close buttons and the viewer's
 * report action, and is connected to the global configuration under "application.logs.frame".
 */
package palio.application.log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import palio.application.Home;
import palio.application.gui.Borders;
import palio.application.gui.CommonFrame;
import palio.application.util.CommonsLanguage;
import palio.application.util.Ignorable;
import palio.application.util.Utils;

import torn.gui.GUIUtils;
import torn.util.ResourceManager;

public class LogFrame extends CommonFrame implements Ignorable {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static LogFrame instance = null;
    /**
     * Upper bound on top-level entries in the viewer; older entries are dropped beyond it.
     */
    private static final int MAX_ERRORS = 100;

    private LogViewer logViewer;
    private Handler logHandler = null;

    public static LogFrame getInstance() {
        if (instance == null) {
            instance = new LogFrame();
            // Starts hidden; it appears on the first accepted record or through showLogFrame.
            instance.setVisible(false);
        }
        return instance;
    }

    public static void showLogFrame() {
        getInstance().show();
    }

    private LogFrame() {
        super(CommonsLanguage.getText("log-history.title"));
        setupFrame();
        Home.getGlobalConfiguration().connect(this, "application.logs.frame");
    }

    private JComponent createViewPane() {
        logViewer = new LogViewer(MAX_ERRORS);
        logViewer.setBackground(Color.white);
        JScrollPane scrollPane = new JScrollPane(logViewer) {
            // Keeps the pane at least 400 by 200 pixels even when the tree is empty.
            public Dimension getPreferredSize() {
                Dimension preferredSize = super.getPreferredSize();
                return new Dimension(
                        Math.max(preferredSize.width, 400),
                        Math.max(preferredSize.height, 200));
            }
        };
        scrollPane.setBackground(Color.white);
        // Lets the vertical box layout stretch the scroll pane to fill the frame.
        scrollPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return scrollPane;
    }

    private void setupFrame() {
        JPanel finalPanel = GUIUtils.createVerticalPanel();

        finalPanel.add(GUIUtils.createBox(BoxLayout.X_AXIS, 2, 0, new Component[]{
                    Box.createHorizontalStrut(10),
                    new JLabel(ResourceManager.getIcon("widgets/green-arrow-down.gif")),
                    Box.createHorizontalStrut(8),
                    createBlackLabel(CommonsLanguage.getText("log-history.explanation")),
                }));
        finalPanel.add(Utils.createRigidVerticalStrut(4));
        // Must come before the button bar below, because createViewPane assigns logViewer, whose
        // report action is created there.
        finalPanel.add(createViewPane());
        finalPanel.add(Utils.createRigidVerticalStrut(4));
        finalPanel.add(Utils.createMainButtonBar(
                new Object[]{createClearButton(), createCloseButton(), logViewer.createReportAction()}));
        finalPanel.setBorder(Borders.empty4Pixels);
        setContentPane(finalPanel);
        Utils.closeOnEscapeStroke(this);
    }

    private JLabel createBlackLabel(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(Color.black);
        return label;
    }

    public void clear() {
        logViewer.clear();
    }

    public Handler getLogHandler() {
        // Created once, so every logger it is added to shares this one handler and the same
        // viewer.
        if (logHandler == null) {
            logHandler = new Handler() {
                public void publish(final LogRecord record) {
                    // Records below INFO, such as FINE or FINEST, are ignored here even when the
                    // loggers pass them.
                    if (record.getLevel().intValue() < Level.INFO.intValue()) {
                        return;
                    }
                    // publish may run on any logging thread, so the viewer and frame are only
                    // touched on the Swing event thread.
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            logViewer.addLogRecord(record);
                            // Each record raises the frame again, even after the user has closed
                            // it.
                            LogFrame.this.show();
                        }
                    });
                }

                public void flush() {
                }

                public void close() {
                }
            };
        }
        return logHandler;
    }
}
