/*
 * Modal dialog for choosing one type from the environment's type selector. OK or a double-click in
 * the selector hands the selected id to the inherited select. It then closes unless
 * setCloseOnOk(false) was called. With nothing selected, an error message is shown and the dialog
 * stays open.
 */
package solvitix.select;

import javax.swing.Box;
import javax.swing.JPanel;

import solvitix.project.PalioEnvironment;
import solvitix.util.Language;
import solvitix.util.Utils;

import palio.application.gui.CommonUIManager;
import palio.application.gui.SelectionFrame;
import palio.application.util.Messages;

import torn.gui.GUIUtils;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.gui.selectors.Selector;
import torn.util.GenericActionListener;

@SuppressWarnings("serial")
public class PalioTypeSelectionFrame extends SelectionFrame
{
	private final Selector selector;

	public PalioTypeSelectionFrame(PalioEnvironment env)
	{
		super(Language.getText("types.select"));
		
		setModal(true);

		selector = env.types.createSelector();
		Utils.onDoubleClick(selector.getPane(), new GenericActionListener(this, "ok"));
		
		JPanel pane = GUIUtils.createVerticalPanel();
		// A horizontal stretcher given the value 300 sits above the selector before the dialog is
		// packed.
		pane.add(Utils.createHorizontalStretcher(300));
		pane.add(selector.getPane());
		pane.add(Box.createVerticalStrut(4));
		pane.add(Utils.createMainButtonBar(new Object[]{createOkButton(), createCancelButton()}));

		setContentPane(pane);
		pack();

		CommonUIManager.installLookAndFeelHandler(this, getDisposables());
	}

	/**
	 * Defaults to true; set it to false to keep the dialog open after OK so several types can be
	 * selected in turn.
	 */
	private boolean closeOnOk = true;
	public void setCloseOnOk(boolean value)
	{
		closeOnOk = value;
	}

	public void ok()
	{
		// A null result means nothing is selected, which leads to the error branch below.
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
}
