/*
 * Tree that lists log records newest first: each record is a top-level node labelled with its time
 * and the first line of its formatted message, with the remaining lines and the translated text of
 * any attached throwable as children. At most maxErrors top-level entries are kept.
 * createReportAction ties an action's enabled state to the selection, and report turns the
 * selected record into an HTML page in a temporary file opened in the browser, either an error
 * report with stack trace or the HTML of a Report passed as the first parameter.
 */
package palio.application.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

import palio.application.util.BrowserLauncher;
import palio.application.util.CommonsLanguage;
import palio.application.util.DataFormats;
import palio.application.util.ErrorTranslator;
import palio.application.util.Messages;
import palio.application.util.Utils;

import torn.dynamic.MethodInvocation;
import torn.gui.GenericAction;
import torn.util.Property;
import torn.util.ResourceManager;

public class LogViewer extends JTree {

    /**
     * Used only for formatMessage, which localizes the record's message through its resource
     * bundle and fills in its parameters.
     */
    private final SimpleFormatter logFormatter = new SimpleFormatter();
    private final int maxErrors;
    private final DefaultMutableTreeNode root;
    private final DefaultTreeModel logs;
    /**
     * Written by the selection listener and read by report and the two report writers.
     */
    private LogRecord currentRecord = null;

    public LogViewer(int maxErrors) {
        super(new DefaultMutableTreeNode());
        // JTree built from a root node creates a DefaultTreeModel, which makes this cast and the
        // root cast below hold.
        logs = (DefaultTreeModel)getModel();
        root = (DefaultMutableTreeNode)logs.getRoot();
        this.maxErrors = maxErrors;
        setShowsRootHandles(false);
        // With the root hidden, each record shows as its own top-level line.
        setRootVisible(false);
        Utils.expandAllAfterFirstExposition(this);
    }

    public void addLogRecord(LogRecord record) {
        // Records without a message are printed to standard output, with any stack trace, and not
        // added.
        if (record.getMessage() == null) {
            System.out.println("Null log message!");
            if (record.getThrown() != null)
                record.getThrown().printStackTrace();
            return;
        }
        // New entries go in at index 0, so the last child is the oldest; with maxErrors 100 and
        // 100 entries, the oldest is removed before the 101st is inserted, keeping 100.
        if (logs.getChildCount(root) >= maxErrors) {
            logs.removeNodeFromParent((MutableTreeNode) logs.getChild(root, logs.getChildCount(root) - 1));
        }
        // Splits the formatted message into lines; StringTokenizer skips empty tokens, so blank
        // lines never become nodes.
        StringTokenizer firstTok = new StringTokenizer(logFormatter.formatMessage(record), "\n");
        MyLogRecord userObject = new MyLogRecord(record,
                DataFormats.timeFormat.format(new Date(record.getMillis())) + ' ' + firstTok.nextToken());
        DefaultMutableTreeNode item = new DefaultMutableTreeNode(userObject);
        // Inserted through the model so the tree is notified of the new top-level row.
        logs.insertNodeInto(item, root, 0);
        while (firstTok.hasMoreTokens()) {
            item.add(new DefaultMutableTreeNode(firstTok.nextToken()));
        }
        Throwable t = record.getThrown();
        if (t != null) {
            StringTokenizer tok = new StringTokenizer(ErrorTranslator.getErrorMessage(t), "\n");
            while (tok.hasMoreTokens()) {
                item.add(new DefaultMutableTreeNode(tok.nextToken()));
            }
        }
        // Expands the root and the new entry so its detail lines are visible at once.
        expandPath(new TreePath(root.getPath()));
        expandPath(new TreePath(item.getPath()));
    }

    public void clear() {
        // Removes from the end so that each removal leaves the remaining indices unchanged.
        for (int i = root.getChildCount() - 1; i >= 0; --i) {
            logs.removeNodeFromParent((MutableTreeNode) root.getChildAt(i));
        }
    }

    public Action createReportAction() {
        // The action is built with a MethodInvocation naming this viewer and its report method.
        final Action action = new GenericAction(
                CommonsLanguage.getText("log-history.report"),
                new Property("MenuItemIcon", ResourceManager.getIcon("small/blank.gif")),
                new MethodInvocation(this, "report"));
        getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

            @Override
            public void valueChanged(TreeSelectionEvent e) {
                TreePath p = getSelectionPath();
                currentRecord = null;
                if (p != null) {
                    Object item = p.getLastPathComponent();
                    // Walks up from the selected node to its ancestors, so choosing a detail line
                    // finds the record of its parent entry; the walk stops at the root, whose
                    // parent is null.
                    while (item instanceof DefaultMutableTreeNode) {
                        Object userObject = ((DefaultMutableTreeNode) item).getUserObject();
                        if (userObject instanceof MyLogRecord) {
                            currentRecord = ((MyLogRecord)userObject).record;
                            break;
                        }
                        item = ((DefaultMutableTreeNode) item).getParent();
                    }
                }

                if (currentRecord == null) {
                    action.setEnabled(false);
                    return;
                }

                // Any record with a throwable can be reported.
                if (currentRecord.getThrown() != null) {
                    action.setEnabled(true);
                    return;
                }

                Object[] params = currentRecord.getParameters();
                // Without a throwable, only a record whose first parameter is a Report enables the
                // action.
                action.setEnabled(params != null && params.length > 0 && params[0] instanceof Report);
            }

        });
        // Starts disabled because nothing is selected yet.
        action.setEnabled(false);
        return action;
    }

    public void report() {
        if (currentRecord == null) {
            return;
        }
        // Same precedence as the listener: a throwable wins over a Report parameter, and other
        // records do nothing.
        Throwable thrown = currentRecord.getThrown();
        if (thrown != null) {
            reportError(thrown);
            return;
        }
        Object[] params = currentRecord.getParameters();
        if (params != null && params.length > 0 && params[0] instanceof Report) {
            reportReport((Report)params[0]);
            return;
        }
    }

    private void reportReport(Report report) {

        // Returns silently when BrowserLauncher reports no configured browser.
        if (!BrowserLauncher.checkBrowserConfigured(this)) {
            return;
        }

        try {
            // The file is removed only when the JVM exits, so the browser can still read it after
            // this method returns.
            File tmp = File.createTempFile("report-", ".html");
            tmp.deleteOnExit();
            // Written as UTF-8 to match the charset named in the page header.
            Writer os = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
            try {
                PrintWriter out = new PrintWriter(new BufferedWriter(os, 4096));
                try {
                    Date date = new Date(currentRecord.getMillis());
                    out.append("<html>");
                    out.append("<head>");
                    out.append("<meta http-eqiv=\"Content-Type\" content=\"text/html\" charset=\"UTF-8\">");
                    out.append("<title>Report, generated " + date + "</title>");
                    out.append("</head>");
                    out.append("<body>");
                    out.append("<h2 align=\"center\">Report, generated " + date + "</h2><p>");
                    // The report's HTML is inserted as is, with no escaping.
                    out.append(report.getHTML());
                    out.append("</body>");
                    out.append("</html>");
                } finally {
                    out.flush();
                    out.close();
                }
            } finally {
                os.close();
            }
            BrowserLauncher.openURL(tmp.toURL().toString());
        } catch (IOException exc) {
            // Failures creating or writing the temporary file are shown to the user instead of
            // being thrown.
            Messages.showErrorMessage(null, exc);
        }

    }

    private void reportError(Throwable thrown) {

        if (!BrowserLauncher.checkBrowserConfigured(this)) {
            return;
        }

        try {
            File tmp = File.createTempFile("report-", ".html");
            tmp.deleteOnExit();
            Writer os = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
            try {
                PrintWriter out = new PrintWriter(new BufferedWriter(os, 4096));
                try {
                    Date date = new Date(currentRecord.getMillis());
                    out.append("<html>");
                    out.append("<head>");
                    out.append("<meta http-eqiv=\"Content-Type\" content=\"text/html\" charset=\"UTF-8\">");
                    out.append("<title>Error report, generated " + date + "</title>");
                    out.append("</head>");
                    out.append("<body>");
                    out.append("<h2 align=\"center\">Error report, generated " + date + "</h2>");
                    out.append("<p><strong>General message</strong> :<br>");
                    // The formatted message and detail lines are written without HTML escaping.
                    out.println(logFormatter.formatMessage(currentRecord));
                    out.append("<p><strong>Detail message</strong> :<br>");
                    StringTokenizer tok = new StringTokenizer(ErrorTranslator.getErrorMessage(thrown), "\n");
                    while (tok.hasMoreTokens()) {
                        out.println(tok.nextToken());
                    }
                    out.append("<p><strong>Stack trace</strong> :<pre>");
                    // Placed inside pre so the trace keeps its line breaks in the browser.
                    thrown.printStackTrace(out);
                    out.append("</pre>");
                    out.append("</body>");
                    out.append("</html>");
                } finally {
                    out.flush();
                    out.close();
                }
            } finally {
                os.close();
            }
            BrowserLauncher.openURL(tmp.toURL().toString());
        } catch (IOException exc) {
            Messages.showErrorMessage(null, exc);
        }

    }
    
    /**
     * Pairs a record with its tree label; the tree draws the node from toString, and the selection
     * listener reads record back.
     */
    private class MyLogRecord {
        
        private final LogRecord record;
        private final String message;

        public MyLogRecord(LogRecord record, String message) {
            this.record = record;
            this.message = message;
        }

        @Override
        public String toString() {
            return message;
        }
        
    }
    
}
