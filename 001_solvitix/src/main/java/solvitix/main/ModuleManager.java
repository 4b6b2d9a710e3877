/*
 * Declares the application's modules, each as a proxy holding its id, names, class name, icon and
 * keyboard shortcut, registered by id in declaration order. Opening a module through its proxy
 * lazily creates one module instance per session by reflection and shows it in that session's main
 * window. Each instance proxy listens to the workspace and disposes a session's module when the
 * session goes away, and decides from the user's type and roles whether the module may be shown.
 * Static helpers look proxies up by id and build Swing actions that open them.
 */
package solvitix.main;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.gui.CommonFrame;
import palio.application.session.CommonsSession;
import palio.application.session.WorkspaceListener;
import palio.application.session.WorkspaceManager;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;
import palio.services.users.PalioUser;

import torn.dynamic.Dynamic;
import torn.util.ResourceManager;

/**
 * Management wszystkich modulow.
 *
 */
public class ModuleManager {
	/**
	 * Describes one module without creating it; constructing a proxy registers it in proxies under
	 * its id.
	 */
	public abstract static class ModuleProxy {
		protected final String id;

		protected final String shortName;
		protected final String longName;
		protected final String className;

		protected final String iconName;
		protected final KeyStroke keyStroke;

		ModuleProxy(
			String id,
			String shortName,
			String longName,
			String className,
			String iconName,
			KeyStroke keyStroke) {

			this.id = id;

			this.shortName = shortName;
			this.longName = longName;
			this.className = className;

			this.iconName = iconName;
			this.keyStroke = keyStroke;

			// Registration happens in the constructor, so a later proxy with the same id replaces
			// the earlier one.
			proxies.put(id, this);
		}

		public String getId() { return id; }

		public Icon getIcon() { return iconName == null ? null : ResourceManager.getIcon(iconName); }
		public KeyStroke getKeyStroke() { return keyStroke; }

		public String getShortName() { return shortName; }
		public String getLongName() { return longName; }

		public abstract Module getModule(Session context);
		public abstract Module open(Session context);

		protected abstract boolean canBeShown(PalioUser user);			
	}
	/**
	 * Insertion order is kept, so getAllModules returns modules in the order declared in the
	 * static block below. It is initialised before that block runs, because it comes earlier in
	 * the source.
	 */
	private final static LinkedHashMap<String, ModuleProxy> proxies = new LinkedHashMap<String, ModuleProxy>(7);
	static {
		// Arguments are: id, short and long title, class to instantiate, icon, shortcut, admin
		// flag, then the designer roles that may see the module.
		new InstanceModule(
			"PROJECT_MANAGER",
			Language.getText("project.module-title"),
			Language.getText("project.module-description"),
			"solvitix.modules.projects.ProjectManager",
			"icon/designer16x16.gif",
			null,
			false,
			"designer");

		new InstanceModule(
			"OBJECT_MANAGER",
			Language.getText("objects.module-title"),
			Language.getText("objects.module-description"),
			"solvitix.modules.ObjectManager",
			"cool/objects.gif",
			KeyStroke.getKeyStroke(KeyEvent.VK_1, KeyEvent.ALT_DOWN_MASK),
			false,
			"designer",
			"designer-readonly");

		new InstanceModule(
			"PAGE_MANAGER",
			Language.getText("pages.module-title"),
			Language.getText("pages.module-description"),
			"solvitix.modules.PageManager",
			"cool/page.gif",
			KeyStroke.getKeyStroke(KeyEvent.VK_2, KeyEvent.ALT_DOWN_MASK),
			false,
			"designer",
			"designer-readonly");

		new InstanceModule(
			"PRIVILEDGES_MANAGER",
			Language.getText("privs.module-title"),
			Language.getText("privs.module-description"),
			"solvitix.modules.PriviledgesManager",
			"cool/key.gif",
			KeyStroke.getKeyStroke(KeyEvent.VK_3, KeyEvent.ALT_DOWN_MASK),
			false,
			"designer",
			"designer-readonly");

		new InstanceModule(
			"ROLES_MANAGER",
			Language.getText("roles.module-title"),
			Language.getText("roles.module-description"),
			"solvitix.modules.RolesManager",
			"cool/roles.gif",
			KeyStroke.getKeyStroke(KeyEvent.VK_4, KeyEvent.ALT_DOWN_MASK),
			false,
			"designer",
			"designer-readonly");

		new InstanceModule(
			"TASK_MANAGER",
			Language.getText("tasks.module-title"),
			Language.getText("tasks.module-description"),
			"solvitix.modules.tasks.TasksManager",
			"cool/tasks.gif",
			KeyStroke.getKeyStroke(KeyEvent.VK_5, KeyEvent.ALT_DOWN_MASK),
			false,
			"designer", 
			"designer-readonly",
			"task-manager");

		new InstanceModule(
			"GlOBALS_MANAGER",
			Language.getText("globals.module-title"),
			Language.getText("globals.module-description"),
			"solvitix.modules.GlobalsManager",
			"cool/parameters.gif",
			KeyStroke.getKeyStroke(KeyEvent.VK_6, KeyEvent.ALT_DOWN_MASK),
			false,
			"designer",
			"designer-readonly");

		new InstanceModule(
			"CONNECTORS_MANAGER",
			Language.getText("connectors.module-title"),
			Language.getText("connectors.module-description"),
			"solvitix.modules.ConnectorsManager",
			"cool/parameters.gif",
			KeyStroke.getKeyStroke(KeyEvent.VK_7, KeyEvent.ALT_DOWN_MASK),
			false,
			"designer");

		// moduly zwiazane z wersjami

		new InstanceModule(
			"VERSION_MANAGER",
			Language.getText("versions.local.module-title"),
			Language.getText("versions.local.module-description"),
			"solvitix.modules.VersionManager",
			"cool/pages.gif",
			KeyStroke.getKeyStroke(KeyEvent.VK_8, KeyEvent.ALT_DOWN_MASK),
			false,
			"versioner",
						"versioner-readonly");

		new InstanceModule(
			"VERSION_SOURCE_MANAGER",
			Language.getText("versions.source.module-title"),
			Language.getText("versions.source.module-description"),
			"solvitix.modules.VersionSourceManager",
			"cool/pages.gif",
			KeyStroke.getKeyStroke(KeyEvent.VK_9, KeyEvent.ALT_DOWN_MASK),
			false,
			"versioner");


		// --- zarzadzanie uzytkownikami (tylko dla administratora)...

		new InstanceModule(
			"DS_USERS_MANAGER",
			Language.getText("users.module-title"),
			Language.getText("users.module-description"),
			"solvitix.modules.DesignerUsersManager",
			"cool/roles.gif",
			KeyStroke.getKeyStroke(KeyEvent.VK_1, KeyEvent.ALT_DOWN_MASK),
			true);
		
	}
	public static Collection<ModuleProxy> getAllModules() {
		return proxies.values();
	}

	static final class InstanceModule extends ModuleProxy implements WorkspaceListener {
		/**
		 * One module per session, keyed by session object, created on first use.
		 */
		private final HashMap moduleCache = new HashMap(7);
		private final String[] roles;
		private final boolean admin;
						
		InstanceModule(
			String id,
			String shortName,
			String longName,
			String className,
			String iconName,
			KeyStroke keyStroke,
			boolean admin,
			String... roles) {

			// The super constructor registers this proxy before the listener is added.
			super(id, shortName, longName, className, iconName, keyStroke);

			WorkspaceManager.addWorkspaceListener(this);

			this.roles = roles;
			this.admin = admin;
		}

		public Module getModule(Session context) {
			Module module = (Module) moduleCache.get(context);

			if (module == null) {
				// The module class is loaded by name and must accept the session as its
				// constructor argument.
				module = (Module) Dynamic.instantiate(className, Module.class, new Object[] { context });
				moduleCache.put(context, module);
			}

			return module;
		}

		public void sessionAdded(CommonsSession context) {}
		public void activeSessionChanged(CommonsSession oldContext, CommonsSession newContext) {}

		/**
		 * Disposes the session's module if one was ever created and drops it from the cache.
		 */
		public void sessionRemoved(CommonsSession context) {
			Module module = (Module) moduleCache.get(context);

			if (module != null) {
				module.dispose();
				moduleCache.remove(context);
			}
		}

		/**
		 * Creates or reuses the module, then puts its title, content pane and menus into the
		 * session's main window and focuses it; the session must already have a window.
		 */
		public Module open(Session context) {
			Module module = getModule(context);

			MainFrame.getFrame(context).activateModule(module.getTitle(), module.getContentPane(), module.createMenuBar());

			module.requestFocus();

			return module;
		}
	   /**
	    * Admin users are checked first and see only modules whose admin flag is set. Designer
	    * users need at least one listed role, for example "versioner" for the version source
	    * module. Any other user sees nothing.
	    */
	   protected boolean canBeShown(PalioUser user) {
		   if (user instanceof AdminUser)
		   	return admin;
		   if (user instanceof DesignerUser)
		   	return ((DesignerUser) user).hasAnyRole(roles);
		   return false;
	   }
	}

	/**
	 * An unknown id throws NoSuchElementException rather than returning null.
	 */
	private static ModuleProxy getProxy(String id) {
		ModuleProxy module = proxies.get(id);

		if (module == null)
			throw new NoSuchElementException(
				"No module exists with id : " + id);

		return module;
	}
	/**
	 * The window is looked up by session only; the id plays no part.
	 */
	static CommonFrame getFrameForModule(Session session, String id) { 
		return MainFrame.getFrame(session); }

	public static Module openModule(Session session, String id) {
		return getProxy(id).open(session);
	}
	/**
	 * Tworzy akcje otwierajaca modul o podanym id.
	 */
	static Action openModuleAction(final Session session, String id, boolean shortName) {
		// Looked up when the action is built, so an unknown id fails here rather than on click.
		final ModuleProxy moduleProxy = getProxy(id);

		final Icon icon = moduleProxy.getIcon();
		final KeyStroke stroke = moduleProxy.getKeyStroke();

		AbstractAction action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Each click resolves the id again and opens the module for the captured session.
				openModule(session, id);
			}
		};

		// The flag picks the short or long title for the label, and the tooltip always shows the
		// long title.
		action.putValue(Action.NAME, (shortName ? moduleProxy.getShortName() : moduleProxy.getLongName()));
		action.putValue(Action.SHORT_DESCRIPTION, moduleProxy.getLongName());

		if (icon != null)
			action.putValue(Action.SMALL_ICON, icon);

		if (stroke != null)
			action.putValue(Action.ACCELERATOR_KEY, stroke);

		return action;
	}
}
