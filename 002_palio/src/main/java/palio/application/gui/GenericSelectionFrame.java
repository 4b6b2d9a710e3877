/*
 * A modal dialog that wraps a Selector pane above an OK/Cancel bar, with a horizontal stretcher of
 * 300 on top. OK or a double-click on the pane passes the selected OmeaObjectId to select() and
 * closes the dialog.
 */
package palio.application.gui;

import javax.swing.Box;
import javax.swing.JPanel;

import palio.application.util.Utils;

import torn.gui.GUIUtils;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.gui.selectors.Selector;
import torn.util.GenericActionListener;
import torn.util.VetoException;

public class GenericSelectionFrame extends SelectionFrame
{
    private final Selector selector;

    public GenericSelectionFrame(Selector selector, String title)
    {
        super(title);
        setModal(true);

        this.selector = selector;

        Utils.onDoubleClick(selector.getPane(), new GenericActionListener(this, "ok"));

        JPanel p = GUIUtils.createVerticalPanel();

        p.add(Utils.createHorizontalStretcher(300));
        p.add(selector.getPane());
        p.add(Box.createVerticalStrut(4));
        p.add(Utils.createMainButtonBar(new Object[]{createOkButton(), createCancelButton()}));
        setContentPane(p);
        pack();

        CommonUIManager.installLookAndFeelHandler(this, getDisposables());
    }

    public void ok()
    {
        select((OmeaObjectId) selector.getSelectedItem());
        close();
    }

    /**
     * A VetoException from the selector is ignored, so a rejected preselection does not prevent
     * the dialog from opening.
     */
    public void setSelectedObject(Object selectedObject)
    {
        try
        {
            selector.setSelectedItem(selectedObject);
        } catch (VetoException ex)
        {
        }
    }

}
