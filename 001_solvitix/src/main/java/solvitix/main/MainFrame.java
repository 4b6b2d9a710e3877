/*
 * Provides the application's main window, one per session, each with a tiled background desktop
 * that holds the active module's content. A static map keyed by session, with a null key for a
 * window without a session, is kept in step by a workspace listener: a session change reuses the
 * sessionless window or creates one, builds its menu bar and shows it. activateModule swaps the
 * module content and its menus, and close asks for confirmation before closing the session and
 * exits once no window is left.
 */
package solvitix.main;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.WindowConstants;

import solvitix.Application;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.Home;
import palio.application.gui.CommonFrame;
import palio.application.gui.Swing;
import palio.application.session.CommonsSession;
import palio.application.session.WorkspaceListener;
import palio.application.session.WorkspaceManager;
import palio.application.util.Messages;
import palio.application.util.Utils;

import torn.util.ResourceManager;

/**
 * Jedno, glowne okno aplikacji PALIO...
 * 
 */
public class MainFrame extends CommonFrame {
	private final ApplicationMenu applicationMenu = new ApplicationMenu();
	private DesktopBackground desktop;

	/**
	 * Private: windows are created only through startEmptyFrame and the workspace handler. Closing
	 * is handled by close, since the default close action does nothing.
	 */
	private MainFrame() {
		super(Home.getApplicationTitle());// nazwa aplikacji i nic wiecej...

		desktop = new DesktopBackground();

		setContentPane(Swing.borderVertical(0, applicationMenu, desktop, null));

		setSize(800, 600);
		validate();
		setExtendedState(JFrame.MAXIMIZED_BOTH);

		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}
	/**
	 * Menus installed by the previous module, kept so that exactly those components can be removed
	 * on the next switch.
	 */
	private Component[] lastMenu = null;

	public void activateModule(
		String moduleTitle,
		Component frame,
		Component[] menu) {

		setTitle(
			Home.getApplicationTitle()
				+ " ["
				+ applicationMenu.getSession().getName()
				+ "] - "
				+ moduleTitle);

		JMenuBar menuBar = getJMenuBar();

		if (lastMenu != null)
			for (Component component : lastMenu)
				menuBar.remove(component);

		lastMenu = menu;

		if (lastMenu != null)
			for (Component component : lastMenu)
				menuBar.add(component, menuBar.getComponentCount() - 3);

		menuBar.validate();
		menuBar.repaint();

		desktop.setFrame(frame);
		desktop.validate();
		desktop.repaint();
	}
	/**
	 * Desktop area that tiles an icon as background and stretches the single module component over
	 * its whole area.
	 */
	private final static class DesktopBackground extends JComponent {
		private final Icon icon = ResourceManager.getIcon("background/lines.gif");
		private final int iconWidth = icon.getIconWidth();
		private final int iconHeight = icon.getIconHeight();

		private Component frame;

		public DesktopBackground() {
			super();
			setBackground(Color.white);

			setDoubleBuffered(false);
		}

		/**
		 * Paints only the tiles that touch the clip. Start is rounded down to a tile edge, and end
		 * is the tile edge at or below the clip end, with the loop including it. Example with
		 * 32-pixel tiles: clip x 50 and width 100 gives start 32 and end 128, so tiles at 32, 64,
		 * 96 and 128 cover 50..150.
		 */
		public void paintComponent(Graphics g) {
			Rectangle clip = g.getClipBounds();

			int start_x = clip.x - clip.x % iconWidth;
			int start_y = clip.y - clip.y % iconHeight;

			int end_x = clip.x + clip.width - (clip.x + clip.width) % iconWidth;
			int end_y =
				clip.y + clip.height - (clip.y + clip.height) % iconHeight;

			for (int x = start_x; x <= end_x; x += iconWidth)
				for (int y = start_y; y <= end_y; y += iconHeight)
					icon.paintIcon(this, g, x, y);
		}

		public void doLayout() {
			if (frame != null)
				frame.setBounds(0, 0, getWidth(), getHeight());
		}

		/**
		 * As a validate root, revalidation caused by the module content stops here rather than
		 * relaying out the whole window.
		 */
		public boolean isValidateRoot() {
			return true;
		}
		/**
		 * Replaces any earlier child, so the desktop holds only the given component.
		 */
		public void setFrame(Component frame) {
			removeAll();

			this.frame = frame;

			add(frame);
		}

		public boolean isOpaque() {
			return true;
		}
	}
	// ---------------------------------------------------------
	// -------------------- ZARZADZANIE RAMKAMI ----------------
	// ---------------------------------------------------------
	/**
	 * Wiele sesji - wiele okien...
	 * 
	 */
	private static HashMap<CommonsSession, MainFrame> frames = new HashMap<CommonsSession, MainFrame>();

	public static MainFrame getFrame(CommonsSession session) {
		return frames.get(session);
	}
	public static void installFrameHandler() {
		class MainFrameHandler implements WorkspaceListener {
			public void sessionAdded(CommonsSession context) {
			}

			/**
			 * Disposes and forgets the window of the removed session.
			 */
			public void sessionRemoved(CommonsSession context) {
				MainFrame frame = frames.get(context);
				frame.dispose();

				frames.remove(context);
			}
			public void activeSessionChanged(CommonsSession oldContext, CommonsSession newContext) {
				if (newContext == null)
					return;

				MainFrame frame = frames.get(newContext);

				if (frame == null) {
					// delikwent nie istnial

					frame = frames.remove(null); // odkleja od nulla
																			// ramke

					// albo wogole nie ma nullowego...
					if (frame == null)
						frame = new MainFrame();

					frames.put(newContext, frame);

					frame.applicationMenu.setSession((Session) newContext);

					// lacznie z sesja...
					frame.setTitle(
						Home.getApplicationTitle()
							+ " ["
							+ newContext.getName()
							+ "]");

					JMenuBar menuBar = new JMenuBar();

					menuBar.add(CommonActions.createAppMenu(newContext));
					menuBar.add(Navigation.createJumpToMenu((Session) newContext));
					menuBar.add(Box.createHorizontalGlue());
					menuBar.add(CommonActions.createHelpMenu());

					frame.setJMenuBar(menuBar);
				}

				// Runs on every activation, also for an existing window, so switching sessions
				// brings that session's window forward.
				Utils.ensureVisibility(frame);
			}
		}

		WorkspaceManager.addWorkspaceListener(new MainFrameHandler());
	}

	// null = bez sesji
	public static void startEmptyFrame() {
		MainFrame emptyFrame = new MainFrame();
		frames.put(null, emptyFrame);
		emptyFrame.setVisible(true);
	}

	/**
	 * Without a session the window closes at once. With one, the user confirms and the session is
	 * closed through WorkspaceManager, and the window is disposed in the sessionRemoved handler
	 * rather than here.
	 */
	public void close() {
		Session session = applicationMenu.getSession();

		// gdy nie ma sesji to olewa pytanie o zamykanie
		if (session == null) {
			dispose();
			frames.remove(null);
		} else if (
			Messages.confirm(null, Language.getText("app.confirm-close"))) {
				WorkspaceManager.closeSession(applicationMenu.getSession());
			}

		// gdy nie zostala juz zadna ramka, konczy aplikacje
		if (frames.isEmpty())
			Application.exit();
	}
}
