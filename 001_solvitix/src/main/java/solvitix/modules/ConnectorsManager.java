/*
 * Shows the instance's connectors in a read-only table built from the reply of the
 * "palio.connectors" service. The constructor sets up a model with translated headers and fills it
 * once through refresh. The toolbar action calls the same method by the name "refresh", so that
 * method must stay public and keep its name. Each refresh empties the model before it queries, so
 * a failed query leaves no old rows behind.
 */
package solvitix.modules;

import java.awt.Component;
import java.awt.Container;
import java.util.List;

import javax.swing.Action;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.gui.Swing;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.dynamic.MethodInvocation;
import torn.gui.GenericAction;
import torn.omea.framework.errors.OmeaException;
import torn.omea.net.CallCases;
import torn.util.Property;
import torn.util.ResourceManager;

/**
 * Konektory instancji: tabela tylko do odczytu z odpowiedzi uslugi
 * "palio.connectors" na {"LIST"}, odswiezana przyciskiem.
 */
public class ConnectorsManager extends Module {
	/**
	 * These are keys into Language for the six header texts, and their order fixes the column
	 * classes returned by getColumnClass.
	 */
	private static final String[] COLUMNS = { "connectors.name", "connectors.url", "connectors.refresh",
		"connectors.trace-read", "connectors.trace-write", "connectors.trace-execute" };

	private final DefaultTableModel model;
	private final JTable table;

	public ConnectorsManager(Session session) {
		super(session, "CONNECTORS_MANAGER", Language.getText("connectors.module-title"));
		Object[] names = new Object[COLUMNS.length];
		for (int i = 0; i < names.length; i++)
			names[i] = Language.getText(COLUMNS[i]);
		model = new DefaultTableModel(names, 0) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}

			public Class<?> getColumnClass(int column) {
				// Columns 0 and 1 are strings, column 2 is an integer and columns 3 to 5 are
				// booleans, so the three trace flags show as check boxes; if COLUMNS is reordered,
				// this mapping must change too.
				return column >= 3 ? Boolean.class : column == 2 ? Integer.class : String.class;
			}
		};
		table = new JTable(model);
		// The table is filled before the module is first shown.
		refresh();
	}

	/**
	 * Wczytuje liste konektorow od nowa; odpowiedz bledem jest pokazywana,
	 * a tabela zostaje pusta.
	 */
	public void refresh() {
		model.setRowCount(0);
		Object result;
		try {
			result = CallCases.query(session.getConnection(), "palio.connectors", new Object[] { "LIST" }).call();
		} catch (OmeaException ex) {
			// Keeping the exception as the result lets one Throwable check below handle both a
			// thrown error and a reply that is itself a Throwable.
			result = ex;
		}
		if (result instanceof Throwable) {
			Messages.showErrorMessage((Throwable) result);
			return;
		}
		// Each reply element must be an Object[] whose entries follow the column order; a reply of
		// any other shape fails with a ClassCastException.
		for (Object row : (List<?>) result)
			model.addRow((Object[]) row);
	}

	public Container createContentPane() {
		return new JScrollPane(table);
	}

	public Component createToolBar() {
		Action refresh = new GenericAction(CommonsLanguage.getText("generics.refresh"),
			new Property(Action.SMALL_ICON, ResourceManager.getIcon("cool/refresh.gif")),
			new MethodInvocation(this, "refresh"));
		return Swing.toolBar(false, false, refresh);
	}

	public void requestFocus() {
		table.requestFocus();
	}
}
