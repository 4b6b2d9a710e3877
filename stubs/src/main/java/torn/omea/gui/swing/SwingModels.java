// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.lists.ObjectListListener;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.trees.ObjectTreeListener;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.util.Disposable;

public class SwingModels {
    public static ListModel createList(ObjectListModel<?> list, ObjectChangesModel<?> changes) {
        return new ListAdapter(list, changes);
    }

    public static TableModel createTable(ObjectListModel<?> list, ObjectContentModel<?> content, ColumnsConfiguration columns) {
        return new SwingTableModel(list, content, columns);
    }

    public static TreeModel createTree(ObjectTreeModel tree, ObjectChangesModel<?> changes) {
        return new TreeAdapter(tree, changes);
    }

    public static ListCellRenderer createListRenderer(final ObjectContentModel<?>... contents) {
        return new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
                super.getListCellRendererComponent(list, "", index, selected, focus);
                present(this, contents, value);
                return this;
            }
        };
    }

    public static TreeCellRenderer createTreeRenderer(final ObjectContentModel<?>... contents) {
        return new DefaultTreeCellRenderer() {
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                    boolean leaf, int row, boolean focus) {
                super.getTreeCellRendererComponent(tree, "", selected, expanded, leaf, row, focus);
                if (value != ObjectTreeModel.ROOT) {
                    present(this, contents, value);
                }
                return this;
            }
        };
    }

    private static Object slot(ObjectContentModel<?> content, String slot, Object value) {
        ObjectFunctionModel f = content.extractSlot(slot);
        try {
            return f == null ? null : f.getResult(value);
        } catch (ResultUnavailableException e) {
            return e.getVariant() == ResultUnavailableException.Variant.UNAVAILABLE ? SwingTableModel.LOADING
                    : SwingTableModel.NOT_EXIST;
        }
    }

    private static String text(Object v) {
        String s = v == SwingTableModel.LOADING ? "..." : v == SwingTableModel.NOT_EXIST ? "?" : v == null ? "" : v.toString();
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // icon, title, grey info, hint as tooltip and a flag icon beside the icon, from the first content that accepts value
    private static void present(JLabel label, ObjectContentModel<?>[] contents, Object value) {
        ObjectContentModel<?> content = null;
        for (ObjectContentModel<?> c : contents) {
            if (c.getSpace().isValid(value)) {
                content = c;
                break;
            }
        }
        if (content == null) {
            label.setText(String.valueOf(value));
            return;
        }
        Object info = slot(content, "info", value);
        String title = text(slot(content, "title", value));
        label.setText(info == null || text(info).isEmpty() ? "<html>" + title + "</html>"
                : "<html>" + title + " <font color=gray>" + text(info) + "</font></html>");
        Object hint = slot(content, "hint", value);
        boolean noHint = hint == null || hint == SwingTableModel.LOADING || hint == SwingTableModel.NOT_EXIST;
        label.setToolTipText(noHint || hint.toString().isEmpty() ? null : hint.toString());
        Object icon = content.extractSlot("icon") == null ? label.getIcon() : slot(content, "icon", value);
        Object flag = slot(content, "flag", value);
        label.setIcon(pair(icon instanceof Icon ? (Icon) icon : null, flag instanceof Icon ? (Icon) flag : null));
    }

    private static Icon pair(final Icon icon, final Icon flag) {
        if (icon == null || flag == null) {
            return icon == null ? flag : icon;
        }
        return new Icon() {
            public void paintIcon(Component c, Graphics g, int x, int y) {
                icon.paintIcon(c, g, x, y + (getIconHeight() - icon.getIconHeight()) / 2);
                flag.paintIcon(c, g, x + icon.getIconWidth() + 1, y + (getIconHeight() - flag.getIconHeight()) / 2);
            }

            public int getIconWidth() {
                return icon.getIconWidth() + 1 + flag.getIconWidth();
            }

            public int getIconHeight() {
                return Math.max(icon.getIconHeight(), flag.getIconHeight());
            }
        };
    }

    private static class ListAdapter extends AbstractListModel<Object>
            implements ObjectListListener, ObjectChangesListener<Object>, Disposable {
        private final ObjectListModel<?> list;
        private final ObjectChangesModel<?> changes;
        private int size;

        ListAdapter(ObjectListModel<?> list, ObjectChangesModel<?> changes) {
            this.list = list;
            this.changes = changes;
            size = list.getObjectCount();
            list.addObjectListListener(this);
            if (changes != null) {
                changes.addObjectChangesListener(this);
            }
        }

        public void dispose() {
            list.removeObjectListListener(this);
            if (changes != null) {
                changes.removeObjectChangesListener(this);
            }
        }

        public int getSize() {
            return size;
        }

        public Object getElementAt(int index) {
            return list.getObject(index);
        }

        public void intervalAdded(int from, int to) {
            size = list.getObjectCount();
            fireIntervalAdded(this, from, to);
        }

        public void intervalRemoved(int from, int to) {
            size = list.getObjectCount();
            fireIntervalRemoved(this, from, to);
        }

        public void contentsChanged(int from, int to) {
            fireContentsChanged(this, from, to);
        }

        public void listChanged() {
            if (size > 0) {
                int old = size;
                size = 0;
                fireIntervalRemoved(this, 0, old - 1);
            }
            size = list.getObjectCount();
            if (size > 0) {
                fireIntervalAdded(this, 0, size - 1);
            }
        }

        public void objectChanged(Object object) {
            int index = list.indexOf(object);
            if (index >= 0) {
                fireContentsChanged(this, index, index);
            }
        }

        public void allObjectsChanged() {
            if (size > 0) {
                fireContentsChanged(this, 0, size - 1);
            }
        }
    }

    private static class TreeAdapter implements TreeModel, ObjectTreeListener, ObjectChangesListener<Object>, Disposable {
        private final List<TreeModelListener> listeners = new CopyOnWriteArrayList<>();
        private final ObjectTreeModel tree;
        private final ObjectChangesModel<?> changes;

        TreeAdapter(ObjectTreeModel tree, ObjectChangesModel<?> changes) {
            this.tree = tree;
            this.changes = changes;
            tree.addObjectTreeListener(this);
            if (changes != null) {
                changes.addObjectChangesListener(this);
            }
        }

        public void dispose() {
            tree.removeObjectTreeListener(this);
            if (changes != null) {
                changes.removeObjectChangesListener(this);
            }
        }

        private TreePath path(Object node) {
            LinkedList<Object> nodes = new LinkedList<>();
            for (Object n = node; n != null; n = n == ObjectTreeModel.ROOT ? null : tree.getParent(n)) {
                nodes.addFirst(n);
            }
            return nodes.getFirst() == ObjectTreeModel.ROOT ? new TreePath(nodes.toArray()) : null;
        }

        private void fire(int kind, Object parent, int index, Object child) {
            TreePath path = path(parent);
            if (path == null) {
                return;
            }
            TreeModelEvent e = kind == 3 ? new TreeModelEvent(this, path)
                    : new TreeModelEvent(this, path, new int[] {index}, new Object[] {child});
            for (TreeModelListener l : listeners) {
                switch (kind) {
                    case 0 -> l.treeNodesInserted(e);
                    case 1 -> l.treeNodesRemoved(e);
                    case 2 -> l.treeNodesChanged(e);
                    default -> l.treeStructureChanged(e);
                }
            }
        }

        public Object getRoot() {
            return ObjectTreeModel.ROOT;
        }

        public Object getChild(Object parent, int index) {
            return tree.getChild(parent, index);
        }

        public int getChildCount(Object parent) {
            return tree.getChildCount(parent);
        }

        public boolean isLeaf(Object node) {
            return node != ObjectTreeModel.ROOT && tree.getChildCount(node) == 0;
        }

        public int getIndexOfChild(Object parent, Object child) {
            return tree.getIndexOfChild(parent, child);
        }

        public void valueForPathChanged(TreePath path, Object newValue) {
        }

        public void addTreeModelListener(TreeModelListener l) {
            listeners.add(l);
        }

        public void removeTreeModelListener(TreeModelListener l) {
            listeners.remove(l);
        }

        public void childInserted(Object parent, int index) {
            fire(0, parent, index, tree.getChild(parent, index));
        }

        public void childRemoved(Object parent, int index, Object child) {
            fire(1, parent, index, child);
        }

        public void structureChanged(Object node) {
            fire(3, node, -1, null);
        }

        public void objectChanged(Object object) {
            Object parent = tree.getParent(object);
            int index = parent == null ? -1 : tree.getIndexOfChild(parent, object);
            if (index >= 0) {
                fire(2, parent, index, object);
            }
        }

        public void allObjectsChanged() {
            changed(ObjectTreeModel.ROOT);
        }

        private void changed(Object parent) {
            for (int i = 0, n = tree.getChildCount(parent); i < n; i++) {
                Object child = tree.getChild(parent, i);
                fire(2, parent, i, child);
                changed(child);
            }
        }
    }
}
