/*
 * Base frame that installs a look-and-feel handler when it is built and offers factory methods for
 * standard buttons. Each button gets localized text and an icon, and its action calls a protected
 * method. Close calls the inherited close, while ok, cancel, clear and revert are empty here, so a
 * subclass overrides those it uses. setParentFrameFromComponent links this frame to the window
 * that holds a given component.
 */
package palio.application.gui;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import palio.application.util.CommonsLanguage;

import torn.gui.GUIUtils;
import torn.gui.frame.TornFrame;
import torn.util.ResourceManager;

/**
 * A common frame class.
 */
public class CommonFrame extends TornFrame {
	public CommonFrame(String title) {
		super(title);
		// The handler is registered in the frame's disposables collection, which is passed along
		// with the frame.
		CommonUIManager.installLookAndFeelHandler(this, getDisposables());
	}

	private static JButton createButton(String name, Icon icon) {
		JButton button = GUIUtils.createButton(name, icon);
		// Centers the text horizontally and places it below the icon, giving every factory button
		// the same layout.
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		return button;
	}

	protected JButton createCloseButton() {
		// Shares the cancel icon, but calls close() directly instead of an overridable hook.
		JButton button = createButton(CommonsLanguage.getText("generics.close"), ResourceManager.getIcon("basic/cancel.gif"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		return button;
	}

	protected JButton createOkButton() {
		JButton button = createButton(CommonsLanguage.getText("generics.ok"), ResourceManager.getIcon("basic/ok.gif"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok();
			}
		});
		return button;
	}
	
	/**
	 * Runs when the OK button is pressed, and does nothing unless a subclass overrides it.
	 */
	protected void ok() {
	}

	protected JButton createCancelButton() {
		JButton button = createButton(CommonsLanguage.getText("generics.cancel"), ResourceManager.getIcon("basic/cancel.gif"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		return button;
	}

	protected void cancel() {
	}

	protected JButton createClearButton() {
		JButton button = createButton(CommonsLanguage.getText("generics.clear"), ResourceManager.getIcon("basic/clear.gif"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clear();
			}
		});
		return button;
	}

	protected void clear() {
	}

	protected JButton createRevertButton() {
		JButton button = createButton(CommonsLanguage.getText("generics.revert"), ResourceManager.getIcon("actions/undo.gif"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				revert();
			}
		});
		return button;
	}

	protected void revert() {
	}

	/**
	 * Uses the component itself if it is a Window, otherwise the window containing it. The parent
	 * frame changes only when that window is a TornFrame; a component in no window leaves it
	 * untouched.
	 */
	public void setParentFrameFromComponent(Component component) {
		Window window = component instanceof Window ? (Window) component : SwingUtilities.windowForComponent(component);
		if(window instanceof TornFrame)
			setParentFrame((TornFrame) window);
	}
}
