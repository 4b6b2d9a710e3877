/*
 * Builds the application and help menus for a session's main frame. Each item's label comes from
 * Language by key, and the actions call into Application, MainFrame, LogFrame and a local
 * preferences window.
 */
package solvitix.main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import solvitix.Application;
import solvitix.util.Language;

import palio.application.Home;
import palio.application.config.CommonPreferences;
import palio.application.gui.CommonFrame;
import palio.application.log.LogFrame;
import palio.application.session.CommonsSession;
import palio.application.util.Messages;
import palio.application.util.Utils;

import torn.gui.GUIUtils;

/**
 * Menu aplikacji i menu pomocy glownego okna.
 */
public class CommonActions {
	public static JMenu createAppMenu(final CommonsSession session) {
		JMenu menu = new JMenu(Language.getText("app.menu"));

		menu.add(item("app.new-connection", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Application.newConnection();
			}
		}));
		menu.add(item("app.close", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The frame is looked up when the item is chosen, so if the session has no frame
				// by then, nothing happens.
				MainFrame frame = MainFrame.getFrame(session);
				if (frame != null)
					frame.close();
			}
		}));
		menu.addSeparator();
		menu.add(item("app.preferences", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A null frame is allowed here; showPreferences then centers the window on the
				// screen instead.
				showPreferences(MainFrame.getFrame(session));
			}
		}));
		menu.add(item("app.log-window", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LogFrame.showLogFrame();
			}
		}));
		menu.addSeparator();
		// Ctrl+Q is the only accelerator; exit saves settings and closes all sessions before
		// ending the process.
		menu.add(item("app.exit", KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_DOWN_MASK), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Application.exit();
			}
		}));
		return menu;
	}

	public static JMenu createHelpMenu() {
		JMenu menu = new JMenu(Language.getText("app.help"));
		menu.add(item("app.about", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The about text is filled in with the application title set at startup.
				String title = Home.getApplicationTitle();
				Messages.showInfoMessage(null, Language.getText("app.about-text", title), title);
			}
		}));
		return menu;
	}

	/**
	 * Shared builder for every item; a null accelerator leaves the item without a shortcut.
	 */
	private static JMenuItem item(String key, KeyStroke accelerator, ActionListener listener) {
		JMenuItem item = new JMenuItem(Language.getText(key));
		if (accelerator != null)
			item.setAccelerator(accelerator);
		item.addActionListener(listener);
		return item;
	}

	/**
	 * Okno ustawien wspolnych; zamkniecie zapisuje konfiguracje.
	 */
	private static void showPreferences(MainFrame owner) {
		PreferencesFrame frame = new PreferencesFrame();
		if (owner != null) {
			// With an owner, the window is attached to that frame and centered on it.
			frame.setParentFrame(owner);
			GUIUtils.centerOn(frame, owner);
		} else
			GUIUtils.centerOnScreen(frame);
		frame.setVisible(true);
	}

	private static final class PreferencesFrame extends CommonFrame {
		PreferencesFrame() {
			super(Language.getText("app.preferences"));
			JPanel pane = new JPanel(new BorderLayout(0, 4));
			pane.add(new CommonPreferences().createPane(), BorderLayout.CENTER);
			pane.add(Utils.createMainButtonBar(new Object[] { createCloseButton() }), BorderLayout.SOUTH);
			setContentPane(pane);
			setSize(new Dimension(640, 400));
			Utils.closeOnEscapeStroke(this);
		}

		public void close() {
			// The window is disposed of first, and then the whole configuration, including the
			// preferences edited in it, is saved.
			dispose();
			Home.saveAll();
		}
	}
}
