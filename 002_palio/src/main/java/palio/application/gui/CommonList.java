/*
 * Thin JList subclass that only passes its model to JList.
 */
package palio.application.gui;

import javax.swing.JList;
import javax.swing.ListModel;

public class CommonList extends JList {
	public CommonList(ListModel model) {
		super(model);
	}
}
