/*
 * Toolbar holding one button for each module the session's user may open, rebuilt on every
 * setSession call.
 */
package solvitix.main;

import javax.swing.JButton;
import javax.swing.JToolBar;

import solvitix.project.Session;

/**
 * Pasek modulow okna sesji: przycisk dla kazdego modulu, ktory uzytkownik
 * sesji moze otworzyc.
 */
public class ApplicationMenu extends JToolBar {
	private Session session;

	public ApplicationMenu() {
		setFloatable(false);
		setRollover(true);
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;

		// Old buttons are removed first so that switching sessions never piles them up; a null
		// session leaves the bar empty, and revalidate plus repaint make the change visible.
		removeAll();

		if (session != null)
			for (ModuleManager.ModuleProxy proxy : ModuleManager.getAllModules())
				if (proxy.canBeShown(session.getUser())) {
					JButton button = new JButton(ModuleManager.openModuleAction(session, proxy.getId(), true));
					button.setFocusable(false);
					add(button);
				}

		revalidate();
		repaint();
	}
}
