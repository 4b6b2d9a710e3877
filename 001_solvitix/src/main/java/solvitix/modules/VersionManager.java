/*
 * Browses stored versions of instance elements through a versioner service, shows the selected
 * version's body, and can write that body back into the current element. Versions are read through
 * an ObjectCacheContext over a service client into a SimpleSetModel. The filter pane replaces the
 * set's query whenever a filter changes, and the table lists the set sorted by date. Selecting a
 * row loads its body into a read-only area. Service errors appear in a red status label and in the
 * log, and the label clears when the next transfer completes. Writing looks up the element with
 * the version's kind and code, asks for confirmation, edits it through a BOLikeContext and
 * commits.
 */
package solvitix.modules;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import solvitix.main.Module;
import solvitix.project.PalioEnvironment;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.filters.AbstractFilter;
import palio.application.filters.FilterPane;
import palio.application.filters.TimestampFilter;
import palio.application.gui.CommonTable;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.log.CommonsLogger;
import palio.application.util.BOLikeContext;
import palio.application.util.Messages;
import palio.services.portal.agents.VersionerMetaData;
import palio.services.users.AdminUser;
import palio.services.users.DesignerRoles;
import palio.services.users.DesignerUser;
import palio.services.users.PalioUser;

import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaPoolFunctionGenerator;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.swing.ColumnsConfiguration;

/**
 * Wersje elementow instancji (usluga "palio.versioner-sql"): tabela wersji filtrowana data i uzytkownikiem,
 * tresc zaznaczonej wersji (tylko do odczytu) i jej przywrocenie jako tresci elementu (rola versioner).
 */
public class VersionManager extends Module {
	protected final PalioEnvironment env;

	/**
	 * The service name is used for the client connection and as the prefix of logged warnings.
	 */
	private final String service;
	/**
	 * All reads of versions and their bodies go through this cache context, which is separate from
	 * env.context(), the context that writes use.
	 */
	private final OmeaContext versions;
	private final OmeaPool pool;
	/**
	 * This holds the current filtered set of versions; the filter listener replaces its query, and
	 * resetAll after a write reloads it.
	 */
	private final SimpleSetModel set;
	private final FilterPane filters;
	private final Selector selector;
	private final JTextArea body = new JTextArea(20, 60);
	/**
	 * The label starts as a single space so that it keeps its height while it shows no message;
	 * setStatus keeps the same rule.
	 */
	private final JLabel status = new JLabel(" ");
	/**
	 * This action is enabled, and placed on the toolbar, only when canWrite allows it.
	 */
	private final Action write;

	public VersionManager(Session session) {
		this(session, "VERSION_MANAGER", Language.getText("versions.local.module-title"), "palio.versioner-sql",
				Language.getText("versions.restore"));
	}

	/**
	 * Subclasses can pass another service, id and titles; the metadata and the "versions" pool
	 * stay the same.
	 */
	protected VersionManager(Session session, String id, String title, String service, String writeTitle) {
		super(session, id, title);
		this.env = session.palio();
		this.service = service;
		this.versions = new ObjectCacheContext(new OmeaServiceClient(session.getConnection(), service, VersionerMetaData.getInstance()));
		this.pool = VersionerMetaData.getInstance().getPool("versions");

		set = new SimpleSetModel(versions, Queries.all(pool));
		TimestampFilter dates = new TimestampFilter(pool, "date", null, Language.getText("versions.date"));
		filters = new FilterPane(dates, new UserFilter());
		// The date filter is shown first.
		filters.setActiveFilter(dates);
		((JComponent) filters.getPane()).setPreferredSize(new Dimension(500, 300));
		filters.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Query query = filters.getQuery();
				// A null query from the pane falls back to all versions, so having no active
				// restriction lists everything.
				set.setFilter(query == null ? Queries.all(pool) : query);
			}
		});

		OmeaPoolFunctionGenerator generator = new OmeaPoolFunctionGenerator(pool, versions);
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(Spaces.omeaPool(pool));
		// The date column shows year, month and day, then 24-hour hours, minutes and seconds;
		// sorting below uses the raw attribute, not this text.
		content.add("date", Functions.format(generator.attribute("date"), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));
		content.add("user", generator.attribute("user"));
		content.add("kind", generator.attribute("kind"));
		content.add("code", generator.attribute("code"));
		content.add("comment", generator.attribute("comment"));
		// Rows are sorted by ascending date, so the oldest version comes first.
		ObjectListModel list = new SetBasedListModel(set, generator.attribute("date"), Comparators.default_ascending);
		ColumnsConfiguration columns = new ColumnsConfiguration(new ColumnsConfiguration.Column[] {
			new ColumnsConfiguration.Column("date", Language.getText("versions.date")),
			new ColumnsConfiguration.Column("user", Language.getText("versions.user")),
			new ColumnsConfiguration.Column("kind", Language.getText("versions.kind")),
			new ColumnsConfiguration.Column("code", Language.getText("versions.code")),
			new ColumnsConfiguration.Column("comment", Language.getText("versions.comment")),
		});
		CommonTable table = new CommonTable(list, content, columns);
		// Single selection matches writeSelected, which works on one selected version only.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		ObjectTransferModel transfers = OmeaModels.compoundTransferModels(list, content);
		ObjectTransferBorder pane = new ObjectTransferBorder(new JScrollPane(table), transfers);
		// TableSelector joins the table, its pane, the sorted list and the set, so that selection
		// events refer to version ids.
		selector = new TableSelector(table, pane, list, set);
		selector.getPane().setPreferredSize(new Dimension(500, 300));

		set.addObjectTransferListener(new torn.omea.gui.models.ObjectTransferListener() {
			public void objectTransferStarted() {}
			// A completed transfer clears the status, so the message from an earlier failure goes
			// away once a load succeeds.
			public void objectTransferCompleted() { setStatus(null); }
			public void objectTransferFailed() {}
			// Transfer errors take the same path as body load errors: they show in the status
			// label and are logged.
			public void objectTransferError(OmeaException error) { unreachable(error); }
		});

		// Versions can only be read here; the only way to change an element is the write action.
		body.setEditable(false);
		body.setFont(new Font(Font.MONOSPACED, Font.PLAIN, body.getFont().getSize()));
		body.setTabSize(4);
		status.setForeground(Color.RED);

		write = new AbstractAction(writeTitle) {
			public void actionPerformed(ActionEvent e) {
				writeSelected();
			}
		};
		// The enabled state is computed once, here, from the session user.
		write.setEnabled(canWrite());
		selector.addObjectSelectionListener(new SelectedObjectListener() {
			public void selectedObjectChanged(Object previous, Object next) {
				// Every selection change reloads the body, including a change to no selection,
				// which passes null.
				showVersion((OmeaObjectId) next);
			}
		});
	}

	/** Przywracac i pobierac wersje moze administrator i projektant z rola versioner. */
	protected boolean canWrite() {
		PalioUser user = session.getUser();
		// Admin users are always allowed; designers need the VERSIONER role, and every other user
		// type is refused.
		if (user instanceof AdminUser)
			return true;
		return user instanceof DesignerUser && ((DesignerUser) user).hasAnyRole(DesignerRoles.VERSIONER);
	}

	public Container createContentPane() {
		JComponent list = Swing.borderVertical(4, status, selector.getPane(), null);
		return Swing.borderVertical(0, null, Swing.splitVertical(Swing.splitHorizontal(filters.getPane(), list), new JScrollPane(body)), null);
	}

	public Component createToolBar() {
		// Without rights the module has no toolbar at all.
		return canWrite() ? Swing.toolBar(false, false, write) : null;
	}

	public void requestFocus() {
		selector.getControl().requestFocus();
	}

	private void showVersion(OmeaObjectId id) {
		// The area is cleared first, so deselecting a row or a failed load shows nothing rather
		// than the previous version.
		body.setText("");
		if (id == null)
			return;
		try {
			String text = (String) versions.get(id).getAttribute("body");
			body.setText(text == null ? "" : text);
			body.setCaretPosition(0);
		} catch (OmeaException ex) {
			// A failed read leaves the area empty and reports the error in the status label and
			// the log.
			unreachable(ex);
		}
	}

	private void setStatus(String text) {
		status.setText(text == null ? " " : text);
	}

	private void unreachable(OmeaException ex) {
		setStatus(ex.getMessage());
		// The warning goes to the "solvitix.versions" logger with the service name as prefix and
		// keeps the stack trace.
		CommonsLogger.getLogger("solvitix.versions").log(Level.WARNING, service + ": " + ex.getMessage(), ex);
	}

	/**
	 * Zapisuje tresc zaznaczonej wersji jako tresc elementu tego samego rodzaju i kodu w tej instancji
	 * (obiekty: content ich bodies, strony: content) i zatwierdza (serwer zapisuje nowa wersje).
	 */
	private void writeSelected() {
		OmeaObjectId id = (OmeaObjectId) selector.getSelectedItem();
		// With no selected row the action does nothing.
		if (id == null)
			return;
		try {
			OmeaObject version = versions.get(id);
			String kind = (String) version.getAttribute("kind");
			String code = (String) version.getAttribute("code");
			String text = (String) version.getAttribute("body");
			// The version's kind is used as a pool name of the environment; a kind with no
			// matching pool ends in an error message and nothing is changed.
			OmeaPool elements = env.pool(kind);
			if (elements == null)
				throw new OmeaException(Language.getText("versions.unknown-kind") + ": " + kind);
			// The like query may match more elements than the exact code, so the loop keeps only
			// exact matches; with several of them the last one wins, and a null code matches none.
			List<OmeaObject> found = env.context().select(Queries.isLike(OmeaFunctions.attribute(elements, "code"), code, true)).getObjects();
			OmeaObject element = null;
			for (Iterator<OmeaObject> i = found.iterator(); i.hasNext();) {
				OmeaObject o = i.next();
				if (code != null && code.equals(o.getAttribute("code")))
					element = o;
			}
			if (element == null)
				throw new OmeaException(Language.getText("versions.no-element") + ": " + kind + " " + code);
			// The confirmation is asked only after the element has been found; a refusal returns
			// with nothing changed.
			if (!Messages.confirm(selector.getPane(), Language.getText("versions.confirm-write") + " " + kind + " " + code + "?"))
				return;
			// Edits go through a BOLikeContext that wraps env.context(), and commitChanges is
			// called once at the end.
			BOLikeContext edited = new BOLikeContext(env.context());
			if ("objects".equals(kind)) {
				// An object's text lives in the bodies pool: through the tag if one is set,
				// otherwise through a bodies id built from the object's own key, so an object with
				// key k maps to the bodies id with key k.
				OmeaObjectId tag = element.getReference("tag");
				if (tag == null)
					tag = ((SimplePool) env.pool("bodies")).getObjectId(((SimplePool.Id) element.getId()).getKey());
				edited.getEditable(tag).setAttribute("content", text);
			} else {
				// For every other kind the content attribute is set on the element itself.
				edited.getEditable(element.getId()).setAttribute("content", text);
			}
			edited.commitChanges();
			// The version set is reloaded after the commit so the list is fetched again.
			set.resetAll();
			Messages.showInfoMessage(selector.getPane(), Language.getText("versions.written") + ": " + kind + " " + code);
		} catch (OmeaException ex) {
			// Every failure, whether an unknown kind, a missing element or an error during the
			// write or the commit, ends here as an error dialog.
			Messages.showErrorMessage(ex);
		}
	}

	/** Filtr uzytkownika: login wpisany w pole (dokladnie ten). */
	private class UserFilter extends AbstractFilter implements DocumentListener {
		private final JTextField login = new JTextField(20);
		/**
		 * The pane holds only the label and the login field, with 8-pixel gaps.
		 */
		private final JComponent pane = Swing.borderVertical(8, Swing.borderHorizontal(8, new JLabel(Language.getText("versions.user") + ':'), login, null), null, null);

		UserFilter() {
			login.getDocument().addDocumentListener(this);
		}

		public OmeaPool getPool() {
			return pool;
		}

		public Query getQuery() {
			String text = login.getText().trim();
			// A blank or all-whitespace entry imposes no restriction and yields all versions.
			if (text.length() == 0)
				return Queries.all(pool);
			// The user attribute is matched against the trimmed text.
			return Queries.isLike(OmeaFunctions.attribute(pool, "user"), text, true);
		}

		public String getTitle() {
			return Language.getText("versions.user");
		}

		public Component getPane() {
			return pane;
		}

		public void clear() {
			// Clearing a field that has text fires removeUpdate, so clearing also sends a change
			// event.
			login.setText("");
		}

		/**
		 * Each insertion or removal fires a change event from this filter, so the query follows
		 * the field as the user types.
		 */
		public void insertUpdate(DocumentEvent e) { fireChangeEvent(new ChangeEvent(this)); }
		public void removeUpdate(DocumentEvent e) { fireChangeEvent(new ChangeEvent(this)); }
		public void changedUpdate(DocumentEvent e) {}
	}
}
