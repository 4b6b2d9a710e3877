// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.selectors;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.trees.ObjectTreeListener;
import torn.omea.gui.models.trees.ObjectTreeModel;

public class TreeSelector extends AbstractSelector {
    private final JTree tree;
    private final ObjectTreeModel model;

    public TreeSelector(JTree tree, JComponent pane, ObjectTreeModel model, ObjectSetModel set) {
        super(tree, pane);
        this.tree = tree;
        this.model = model;
        tree.addTreeSelectionListener(e -> selectionUpdated());
        model.addObjectTreeListener(new ObjectTreeListener() {
            public void childInserted(Object parent, int index) {
                contentUpdated();
            }

            public void childRemoved(Object parent, int index, Object child) {
                contentUpdated();
            }

            public void structureChanged(Object node) {
                contentUpdated();
            }
        });
    }

    private static Object node(TreePath path) {
        Object node = path == null ? null : path.getLastPathComponent();
        return node == ObjectTreeModel.ROOT ? null : node;
    }

    protected Object readSelection() {
        return node(tree.getSelectionPath());
    }

    protected Object itemAt(Point point) {
        return node(tree.getPathForLocation(point.x, point.y));
    }

    public Collection getSelectedItems() {
        List<Object> items = new ArrayList<>();
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                Object node = node(path);
                if (node != null) {
                    items.add(node);
                }
            }
        }
        return items;
    }

    protected boolean writeSelection(Object item) {
        if (item == null) {
            tree.clearSelection();
            return true;
        }
        LinkedList<Object> nodes = new LinkedList<>();
        for (Object node = item; node != ObjectTreeModel.ROOT; ) {
            Object parent = model.getParent(node);
            if (parent == null || model.getIndexOfChild(parent, node) < 0) {
                return false;
            }
            nodes.addFirst(node);
            node = parent;
        }
        nodes.addFirst(ObjectTreeModel.ROOT);
        TreePath path = new TreePath(nodes.toArray());
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
        return true;
    }

    protected Object firstItem() {
        return model.getChildCount(ObjectTreeModel.ROOT) > 0 ? model.getChild(ObjectTreeModel.ROOT, 0) : null;
    }
}
