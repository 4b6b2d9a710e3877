package solvitix.gui;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;

import palio.application.gui.Swing;

import torn.omea.gui.ComponentFactory;
import torn.omea.gui.selectors.Selector;

/**
 * Male menu nad selektorem: tytul na srodku, akcje po lewej i po prawej.
 */
public class MenuFactory {
	/**
	 * @param left, right akcje, komponenty lub "-" (separator)
	 * @return selektor o tym samym wyborze, z panelem uzupelnionym o menu
	 */
	public static Selector appendSmallTopMenu(Selector selector, String title, Object[] left, Object[] right) {
		JLabel header = new JLabel(title);
		header.setHorizontalAlignment(JLabel.CENTER);

		JPanel top = Swing.borderHorizontal(2, Swing.toolBar(false, false, left), header, Swing.toolBar(false, false, right));
		top.setPreferredSize(new Dimension(26, 26));

		return ComponentFactory.replaceSelectorPane(selector, Swing.borderVertical(2, top, selector.getPane(), null));
	}
}
