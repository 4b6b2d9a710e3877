/*
 * Modal dialog for picking one item of a given type in two steps: a category selector built from
 * the environment's types drives an item list stacked under it, and the two are joined by a
 * cascade handler. OK or a double-click on the item list passes the chosen id to the inherited
 * select. The dialog then closes unless setCloseOnOk(false) was called. With nothing chosen, an
 * error message is shown and the dialog stays open; cancel clears the delegate and closes.
 */
package solvitix.select;

import javax.swing.Box;
import javax.swing.JPanel;

import solvitix.gui.GenericComponents;
import solvitix.project.PalioEnvironment;
import solvitix.util.Language;
import solvitix.util.Utils;

import palio.application.gui.CommonUIManager;
import palio.application.gui.SelectionFrame;
import palio.application.util.Messages;

import torn.gui.GUIUtils;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.selectors.Selector;
import torn.util.GenericActionListener;

@SuppressWarnings("serial")
public class CategorizedSelectionFrame extends SelectionFrame
{
	private final Selector selector;

	public CategorizedSelectionFrame(PalioEnvironment context, String itemType)
	{
		// The title key is built from the item type, so a type "x" looks up the text for
		// "x.select".
		super(Language.getText(itemType + ".select"));
		
		setModal(true);

		// The item list starts empty, as a none query over the item type's pool; the cascade
		// handler gets this same model, which links the category choice to the list's content.
		SimpleSetModel items = new SimpleSetModel(context.context(), Queries.none(context.pool(itemType)));

		Selector categorySelector = context.types.createSelector();
		Selector itemSelector = GenericComponents.createDefaultListSelector(context, items, true);
		// The double-click listener gets this frame and the name "ok", so a double-click acts like
		// pressing OK.
		Utils.onDoubleClick(itemSelector.getPane(), new GenericActionListener(this, "ok"));
		
		selector = GenericComponents.createVerticallySplitCascadeSelector(
			categorySelector, itemSelector, GenericComponents.genericCascadeHandler(context, items, getDisposables()));
		
		JPanel pane = GUIUtils.createVerticalPanel();
		pane.add(selector.getPane());
		pane.add(Box.createVerticalStrut(4));
		pane.add(Utils.createMainButtonBar(new Object[]{createOkButton(), createCancelButton()}));

		setContentPane(pane);
		pack();

		CommonUIManager.installLookAndFeelHandler(this, getDisposables());
	}

	/**
	 * Defaults to true; when false, OK keeps the dialog open so several items can be passed to
	 * select one after another.
	 */
	private boolean closeOnOk = true;
	public void setCloseOnOk(boolean value)
	{
		closeOnOk = value;
	}

	public void ok()
	{
		OmeaObjectId object = (OmeaObjectId) selector.getSelectedItem();
		if (object != null)
		{
			select(object);
			if (closeOnOk)
				close();
		}
		else
			Messages.showErrorMessage(Language.getText("generics.select-anything"));
	}

	protected void cancel()
	{
		// The inherited delegate is cleared before closing, so no delegate stays set once the
		// dialog is cancelled.
		selectionDelegate = null;
		close();
	}
}
