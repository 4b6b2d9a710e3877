/*
 * Serves the "palio.designer" service and holds one facade per repository pool. Each facade is
 * created with this environment and registered under its pool name, so code that has only a pool
 * name or an object id can find it. The list and tree renderers use that lookup: an object id
 * selects its pool's facade, whose content model decides how the value is drawn, and other values
 * fall back to plain Swing rendering. Two lazily built set models expose the objects reached from
 * pages and from tasks.
 */
package solvitix.project;

import java.awt.Component;
import java.util.HashMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import solvitix.modules.projects.History;
import solvitix.modules.projects.Patches;
import solvitix.modules.tasks.Tasks;
import solvitix.types.DesignerUserRoles;
import solvitix.types.DesignerUsers;
import solvitix.types.Globals;
import solvitix.types.Media;
import solvitix.types.ObjectTypes;
import solvitix.types.Objects;
import solvitix.types.Pages;
import solvitix.types.Privs;
import solvitix.types.Roles;
import solvitix.types.TaskGroups;
import solvitix.types.Types;
import solvitix.util.PalioType;

import palio.application.session.OmeaEnvironment;
import palio.services.designer.PalioMetaData;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.models.AccessedSetModel2;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.StaticSetModel;
import torn.omea.gui.swing.SwingModels;
import torn.util.ResourceManager;

/**
 * Srodowisko Omea sesji projektanta (usluga "palio.designer") z fasadami wszystkich pul.
 */
public class PalioEnvironment extends OmeaEnvironment<Session> {
	/**
	 * Session.open sends its "USER" query to this same service name.
	 */
	public static final String SERVICE = "palio.designer";

	/**
	 * Each icon function returns one fixed icon for any value; the icon resource is loaded once,
	 * when the class is initialised.
	 */
	public static final ObjectFunctionModel<Object, Icon> icon_folder = icon("small/folder.gif");
	public static final ObjectFunctionModel<Object, Icon> icon_folder_teal = icon("small/folder-teal.gif");
	public static final ObjectFunctionModel<Object, Icon> icon_task = icon("cool/tasks.gif");
	public static final ObjectFunctionModel<Object, Icon> icon_page = icon("cool/page.gif");
	public static final ObjectFunctionModel<Object, Icon> icon_objects = icon("cool/objects.gif");
	public static final ObjectFunctionModel<Object, Icon> icon_empty = icon("small/blank.gif");

	private static ObjectFunctionModel<Object, Icon> icon(String name) {
		return Functions.<Icon>fixed(ResourceManager.getIcon(name));
	}

	/**
	 * Keyed by each facade's type(); registering a second facade with the same name would replace
	 * the first in lookups.
	 */
	private final HashMap<String, PalioType> facades = new HashMap<String, PalioType>();

	public final Types types;
	public final Objects objects;
	public final TaskGroups taskGroups;
	public final Patches patches;
	public final History history;
	public final Tasks tasks;
	public final Pages pages;
	public final Privs privs;
	public final Roles roles;
	public final Media media;
	public final Globals globals;
	public final ObjectTypes objectTypes;
	public final DesignerUsers designerUsers;
	public final DesignerUserRoles designerRoles;

	public PalioEnvironment(Session session) {
		// The facades are created only after super has taken the metadata and service name; each
		// facade receives this environment.
		super(PalioMetaData.getInstance(), SERVICE, session);
		types = register(new Types(this));
		objects = register(new Objects(this));
		taskGroups = register(new TaskGroups(this));
		patches = register(new Patches(this));
		history = register(new History(this));
		tasks = register(new Tasks(this));
		pages = register(new Pages(this));
		privs = register(new Privs(this));
		roles = register(new Roles(this));
		media = register(new Media(this));
		globals = register(new Globals(this));
		objectTypes = register(new ObjectTypes(this));
		designerUsers = register(new DesignerUsers(this));
		designerRoles = register(new DesignerUserRoles(this));
	}

	/**
	 * Returns its argument, so each field is assigned and registered in one statement.
	 */
	private <T extends PalioType> T register(T facade) {
		facades.put(facade.type(), facade);
		return facade;
	}

	/** Fasada puli o podanej nazwie (null, gdy takiej nie ma). */
	public PalioType facade(String pool) {
		// Unknown pool names give null.
		return facades.get(pool);
	}

	private PalioType facadeOf(Object value) {
		// An object id is looked up by its pool's id; any other value, including null, gives null
		// and therefore plain rendering.
		return value instanceof OmeaObjectId ? facade(((OmeaObjectId) value).getPool().getId()) : null;
	}

	/** Renderer identyfikatorow obiektow dowolnej puli (wedlug zawartosci listy jej fasady); inne wartosci jako tekst. */
	public ListCellRenderer listCellRenderer() {
		return new ListCellRenderer() {
			// One renderer per facade, built on first use and then reused; each call to
			// listCellRenderer gets its own cache.
			private final HashMap<PalioType, ListCellRenderer> renderers = new HashMap<PalioType, ListCellRenderer>();
			private final ListCellRenderer plain = new DefaultListCellRenderer();

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
				PalioType facade = facadeOf(value);
				ListCellRenderer renderer = plain;
				if (facade != null) {
					renderer = renderers.get(facade);
					if (renderer == null) {
						// Built from the facade's list content model; for example, a History id is
						// drawn with the date, user, element and patch slots of History's list
						// content.
						renderer = SwingModels.createListRenderer(new ObjectContentModel[] {facade.contentForList()});
						renderers.put(facade, renderer);
					}
				}
				// Values that are not ids, and ids of pools with no registered facade, use the
				// plain DefaultListCellRenderer.
				return renderer.getListCellRendererComponent(list, value, index, selected, focus);
			}
		};
	}

	/** Renderer drzew laczacych obiekty roznych pul (wedlug zawartosci drzewa ich fasad). */
	public TreeCellRenderer treeCellRenderer() {
		return new TreeCellRenderer() {
			// Per-facade cache of tree renderers, filled the same way as the list cache.
			private final HashMap<PalioType, TreeCellRenderer> renderers = new HashMap<PalioType, TreeCellRenderer>();
			private final TreeCellRenderer plain = new DefaultTreeCellRenderer();

			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean focus) {
				PalioType facade = facadeOf(value);
				TreeCellRenderer renderer = plain;
				if (facade != null) {
					renderer = renderers.get(facade);
					if (renderer == null) {
						// Uses contentForTree, which PalioType makes equal to the list content
						// unless a facade overrides it.
						renderer = SwingModels.createTreeRenderer(new ObjectContentModel[] {facade.contentForTree()});
						renderers.put(facade, renderer);
					}
				}
				return renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, focus);
			}
		};
	}

	private ObjectSetModel pageBodies = null;

	/** Obiekty bedace trescia stron. */
	public ObjectSetModel pageBodies() {
		if (pageBodies == null)
			pageBodies = new AccessedSetModel2(all("pages"), "body");
		return pageBodies;
	}

	private ObjectSetModel taskObjects = null;

	/** Obiekty uruchamiane przez zadania. */
	public ObjectSetModel taskObjects() {
		if (taskObjects == null)
			taskObjects = new AccessedSetModel2(all("tasks"), "object");
		return taskObjects;
	}
}
