/*
 * JTree that registers with the shared tooltip manager and, when built over an object tree model,
 * listens to an ObjectChangesModel. allObjectsChanged repaints the whole tree, while objectChanged
 * does nothing. dispose detaches that listener and disposes the tree model if it is Disposable. It
 * also holds a copy-paste handler that callers can set and read.
 */
package palio.application.gui;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.swing.SwingModels;
import torn.util.Disposable;

/**
 * A common tree view class.
 */
@SuppressWarnings({"CloneableClassInSecureContext"})
public class CommonTree extends JTree implements Disposable, ObjectChangesListener {
	private CopyPasteHandler copyPasteHandler;
	private ObjectChangesModel objectChangesModel;

	public CommonTree(TreeModel treeModel) {
		super(treeModel);
		// Swing shows a component's tooltips only after it is registered with ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	public CommonTree(ObjectTreeModel treeModel, ObjectChangesModel objectChangesModel) {
		super(SwingModels.createTree(treeModel, objectChangesModel));
		this.objectChangesModel = objectChangesModel;
		if(objectChangesModel != null)
			objectChangesModel.addObjectChangesListener(this);

		ToolTipManager.sharedInstance().registerComponent(this);
	}

	public void dispose() {
		if(objectChangesModel != null)
			objectChangesModel.removeObjectChangesListener(this);
		TreeModel treeModel = getModel();
		if(treeModel instanceof Disposable)
			((Disposable) treeModel).dispose();
	}

	public void setCopyPasteHandler(CopyPasteHandler copyPasteHandler) {
		this.copyPasteHandler = copyPasteHandler;
		// Repaints so the new handler takes effect in the drawn tree.
		repaint();
	}

	public TreeCellRenderer getCellRenderer() {
		return super.getCellRenderer();
	}

	public CopyPasteHandler getCopyPasteHandler() {
		return copyPasteHandler;
	}

	public void objectChanged(Object obj) {
	}

	public void allObjectsChanged() {
		repaint();
	}
}
