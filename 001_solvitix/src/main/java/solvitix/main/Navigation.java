package solvitix.main;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import solvitix.project.Session;
import solvitix.util.Language;

/**
 * Menu "Przejdz do": moduly dostepne dla uzytkownika sesji, z klawiszami Alt+cyfra.
 */
public class Navigation {
	public static JMenu createJumpToMenu(Session session) {
		JMenu menu = new JMenu(Language.getText("app.jump-to"));

		for (ModuleManager.ModuleProxy proxy : ModuleManager.getAllModules())
			if (proxy.canBeShown(session.getUser()))
				menu.add(new JMenuItem(ModuleManager.openModuleAction(session, proxy.getId(), false)));

		return menu;
	}
}
