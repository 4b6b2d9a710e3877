/*
 * Gives a JTree in-tree cut, copy and paste, where the clipboard is an internal array of
 * TreePaths, not the system clipboard. The constructor wires three actions with Ctrl+X, Ctrl+C and
 * Ctrl+V, Escape to cancel, a selection listener that enables or disables the actions, and a model
 * listener that clears the clipboard when clipboard nodes leave the tree. The Hook decides which
 * paths may be cut or copied and where they may be pasted, and it performs the move or copy. A
 * successful paste empties the clipboard. isCut and isCopied let callers mark clipboard nodes when
 * drawing them.
 */
package palio.application.gui;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.dynamic.MethodInvocation;
import torn.gui.GenericAction;
import torn.util.GenericActionListener;
import torn.util.GenericTreeSelectionListener;
import torn.util.Property;
import torn.util.ResourceManager;

public class CopyPasteHandler
{
    private final JTree tree;
    private final Hook hook;
    /**
     * Null means the clipboard is empty. Otherwise it holds the paths taken by the last cut or
     * copy.
     */
    private TreePath clipboard[] = null;
    /**
     * Chooses between moveElements and copyElements on paste. It is meaningful only while
     * clipboard is non-null.
     */
    private boolean isCut = false;
    /**
     * The action methods are bound by name through MethodInvocation, so renaming cut, copy or
     * paste, or the "selectionChanged" and "cancel" targets used below, breaks these bindings.
     */
    private final Action action_cut = new GenericAction(
            CommonsLanguage.getText("copy-paste.cut"),
            new Property("SmallIcon", ResourceManager.getIcon("actions/cut-to-clipboard.gif")),
            new Property("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK)),
            new Property("MenuItemIcon", ResourceManager.getIcon("actions/cut-to-clipboard.gif")),
            new MethodInvocation(this, "cut"));

    private final Action action_copy = new GenericAction(
            CommonsLanguage.getText("copy-paste.copy"),
            new Property("SmallIcon", ResourceManager.getIcon("actions/copy-to-clipboard.gif")),
            new Property("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK)),
            new Property("MenuItemIcon", ResourceManager.getIcon("actions/copy-to-clipboard.gif")),
            new MethodInvocation(this, "copy"));

    private final Action action_paste = new GenericAction(
            CommonsLanguage.getText("copy-paste.paste"),
            new Property("SmallIcon", ResourceManager.getIcon("actions/paste-from-clipboard.gif")),
            new Property("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK)),
            new Property("MenuItemIcon", ResourceManager.getIcon("actions/paste-from-clipboard.gif")),
            new MethodInvocation(this, "paste"));

    public CopyPasteHandler(JTree tree, Hook hook)
    {
        this.tree = tree;
        this.hook = hook;

        // All three actions start disabled until selectionChanged or a cut or copy enables them.
        action_cut.setEnabled(false);
        action_copy.setEnabled(false);
        action_paste.setEnabled(false);

        tree.getSelectionModel().addTreeSelectionListener(
                new GenericTreeSelectionListener(this, "selectionChanged"));

        tree.getModel().addTreeModelListener(new TreeModelListener()
        {
            public void treeNodesChanged(TreeModelEvent tme)
            {
            }

            public void treeNodesInserted(TreeModelEvent tme)
            {
            }

            // Removal events are examined only while something is on the clipboard.
            public void treeNodesRemoved(TreeModelEvent tme)
            {
                if (clipboard != null)
                {
                    nodesRemoved(tme.getPath(), tme.getChildren());
                }
            }

            // A structure change passes null children, which makes isClipboardElementRemoved test
            // the changed node itself.
            public void treeStructureChanged(TreeModelEvent tme)
            {
                if (clipboard != null)
                {
                    nodesRemoved(tme.getPath(), null);
                }
            }
        });

        // The key bindings are registered on the tree itself with WHEN_FOCUSED. The accelerator
        // properties on the actions only affect how menus show and trigger them.
        tree.registerKeyboardAction(new GenericActionListener(this, "cancel"),
                                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                    JComponent.WHEN_FOCUSED);
        tree.registerKeyboardAction(action_cut,
                                    KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK),
                                    JComponent.WHEN_FOCUSED);
        tree.registerKeyboardAction(action_copy,
                                    KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK),
                                    JComponent.WHEN_FOCUSED);
        tree.registerKeyboardAction(action_paste,
                                    KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK),
                                    JComponent.WHEN_FOCUSED);

        if (tree instanceof CommonTree)
        {
            ((CommonTree) tree).setCopyPasteHandler(this);
        }
    }

    /**
     * An event whose parent path has at most one element, that is at the root, clears the
     * clipboard outright. Otherwise, if any one clipboard path is affected, the whole clipboard is
     * cancelled, not just that entry.
     */
    private void nodesRemoved(Object pathChangedEvent[], Object childrenRemoved[])
    {
        if (pathChangedEvent.length <= 1)
        {
            cancel();
            return;
        }

        // A local copy, because cancel() sets the field to null.
        TreePath clipboard[] = this.clipboard;

        if (clipboard != null)
        {
            for (int i = 0; i < clipboard.length; i++)
            {
                TreePath clipboardPath = clipboard[i];

                if (isClipboardElementRemoved(clipboardPath, pathChangedEvent, childrenRemoved))
                {
                    cancel();
                    return;
                }
            }
        }
    }

    /**
     * For a removal, a clipboard path is affected if any removed child appears anywhere along it,
     * as the node itself or as an ancestor. For a structure change, the path is affected only if
     * it passes through the changed node without ending at it. For example, clipboard [root,A,B]
     * with a change at [root,A] is cancelled, while clipboard [root,A] is kept. All comparisons
     * are by identity.
     */
    private static boolean isClipboardElementRemoved(TreePath clipboardPath, Object pathChangedEvent[],
                                                     Object childrenRemoved[])
    {
        boolean clipboardElementRemoved = false;

        if (childrenRemoved != null)
        {
            for (int ci = 0; ci < childrenRemoved.length; ci++)
            {
                Object removedNode = childrenRemoved[ci];
                if (pathContains(clipboardPath, removedNode))
                {
                    clipboardElementRemoved = true;
                    break;
                }
            }
        } else
        {
            Object removedNode = pathChangedEvent[pathChangedEvent.length - 1];
            if (pathContains(clipboardPath, removedNode))
            {
                if (clipboardPath.getLastPathComponent() != removedNode)
                {
                    clipboardElementRemoved = true;
                }
            }
        }

        return clipboardElementRemoved;
    }

    public interface Hook
    {
        public boolean moveElements(TreePath destination, TreePath nodes[]);

        public boolean copyElements(TreePath destination, TreePath nodes[]);

        public boolean canPutInClipboard(TreePath path);

        public boolean canPaste(TreePath destination, TreePath source[]);
    }

    /**
     * Returns a new array each call, holding the same three action objects in the order cut, copy,
     * paste.
     */
    public Action[] getActions()
    {
        return new Action[]{action_cut, action_copy, action_paste};
    }

    /**
     * Returns null when nothing is selected or when the hook rejects every selected path. In that
     * case cut and copy leave the clipboard and isCut unchanged.
     */
    private TreePath[] getSelectionMovableToClipboard()
    {
        TreePath paths[] = tree.getSelectionPaths();
        if (paths == null) return null;

        ArrayList newPaths = new ArrayList(paths.length);

        for (int i = 0; i < paths.length; i++)
        {
            TreePath path = paths[i];

            if (hook.canPutInClipboard(path))
            {
                newPaths.add(path);
            }
        }

        if (newPaths.size() == 0)
            return null;

        return (TreePath[]) newPaths.toArray(new TreePath[newPaths.size()]);
    }

    /**
     * Repaints only rows that have bounds. getPathBounds returns null for paths that are not
     * currently shown, and those are skipped.
     */
    private void updateTree(TreePath paths[])
    {
        for (int i = 0; i < paths.length; i++)
        {
            Rectangle bounds = tree.getPathBounds(paths[i]);
            if (bounds != null)
                tree.repaint(bounds);
        }
    }

    /**
     * Repaints both the old and the new entries, so nodes leaving the clipboard lose their marking
     * and new ones gain it.
     */
    private void setClipboard(TreePath paths[])
    {
        if (clipboard != null)
        {
            updateTree(clipboard);
        }

        clipboard = paths;

        if (clipboard != null)
        {
            updateTree(clipboard);
        }
    }

    /**
     * Paste becomes enabled at once, whatever the current selection. The next selectionChanged
     * rechecks it against hook.canPaste.
     */
    public void cut()
    {
        TreePath paths[] = getSelectionMovableToClipboard();
        if (paths == null) return;

        setClipboard(paths);
        isCut = true;
        action_paste.setEnabled(true);
    }

    public void copy()
    {
        TreePath paths[] = getSelectionMovableToClipboard();
        if (paths == null) return;

        setClipboard(paths);
        isCut = false;
        action_paste.setEnabled(true);
    }

    /**
     * The destination is the tree's lead selection path. A paste that the hook reports as not
     * executed keeps the clipboard, so it can be retried.
     */
    public void paste()
    {
        if (clipboard == null) return;

        TreePath destinationPath = tree.getSelectionPath();
        if (destinationPath == null) return;

        if (!hook.canPaste(destinationPath, clipboard)) return;

        if (isCut)
        {
            // Only moves are checked. If the destination path contains a clipboard node, the move
            // would go into that node or its own subtree. For example, cut [root,A] and paste at
            // [root,A,B]: A lies on the destination path, so an error is shown and nothing moves.
            // Copies skip this check.
            if (checkForCircularity(destinationPath, clipboard))
            {
                Messages.showErrorMessage(CommonsLanguage.getText("copy-paste.cannot-move") +
                        ' ' + CommonsLanguage.getText("misc.circular-dependency"));
                return;
            }
        }

        boolean executed;

        if (isCut)
        {
            executed = hook.moveElements(destinationPath, clipboard);
        } else
        {
            executed = hook.copyElements(destinationPath, clipboard);
        }

        if (!executed) return;

        cancel();
    }

    private boolean checkForMovingElementToItself(TreePath destinationPath, TreePath nodes[])
    {
        for (int i = 0; i < nodes.length; i++)
        {
            TreePath sourcePath = nodes[i];

            if (destinationPath.getLastPathComponent() ==
                    sourcePath.getLastPathComponent())
                return true;
        }

        return false;
    }

    private static boolean isSubPath(Object p0[], Object p1[])
    {
        if (p0.length > p1.length)
            return false;

        for (int i = 0, l = p0.length; i < l; i++)
        {
            if (p0[i] != p1[i])
                return false;
        }

        return true;
    }

    /**
     * True if searched is, by identity, any element of the path, from the root to the last
     * component.
     */
    private static boolean pathContains(TreePath path, Object searched)
    {
        int pathCount = path.getPathCount();

        for (int i = 0; i < pathCount; i++)
        {
            if (searched == path.getPath()[i])
                return true;
        }

        return false;
    }

    private boolean checkForCircularity(TreePath destinationPath, TreePath nodes[])
    {
        for (int i = 0; i < nodes.length; i++)
        {
            if (pathContains(destinationPath,
                             nodes[i].getLastPathComponent()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Empties the clipboard (which repaints the previously marked rows), clears the cut flag and
     * disables paste.
     */
    public void cancel()
    {
        setClipboard(null);
        isCut = false;
        action_paste.setEnabled(false);
    }

    /**
     * Only the lead selection path is checked. Cut and copy need a non-null path that the hook
     * accepts. Paste needs a clipboard plus hook.canPaste, which receives the current path even
     * when it is null.
     */
    public void selectionChanged()
    {
        TreePath selectionPath = tree.getSelectionPath();

        boolean cutCopyEnabled = (selectionPath != null && hook.canPutInClipboard(selectionPath));
        boolean pasteEnabled = (clipboard != null && hook.canPaste(selectionPath, clipboard));

        action_cut.setEnabled(cutCopyEnabled);
        action_copy.setEnabled(cutCopyEnabled);
        action_paste.setEnabled(pasteEnabled);
    }

    public boolean isCut(Object node)
    {
        return isInClipboard(node) && isCut;
    }

    public boolean isCopied(Object node)
    {
        return isInClipboard(node) && !isCut;
    }

    /**
     * Compares only the last component of each clipboard path, by identity. So a node counts as in
     * the clipboard only if it was itself cut or copied, not if an ancestor was.
     */
    public boolean isInClipboard(Object node)
    {
        TreePath clipboard[] = this.clipboard;

        if (clipboard == null)
            return false;

        for (int i = 0; i < clipboard.length; i++)
        {
            TreePath path = clipboard[i];
            if (path.getLastPathComponent() == node)
                return true;
        }

        return false;
    }
}
