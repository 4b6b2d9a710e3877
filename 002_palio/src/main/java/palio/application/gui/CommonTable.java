/*
 * JTable that adds click-to-sort headers, an optional leading row-number column, renderers chosen
 * by column class and striped rows. setModel keeps the caller's model, optionally wraps it in an
 * IndexedTableModel that adds column 0, and remembers it as the sorter when it is a
 * SortableTableModel. Header clicks go through ClickDelegate into setSortedColumn, which records
 * the column and direction, repaints the header cells and asks the sorter to reorder, shifting the
 * index when indexing is on. HeaderCellRenderer reads that state to draw arrows.
 */
package palio.application.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import palio.application.util.CommonsLanguage;
import palio.application.util.DataFormats;

import torn.gui.GUIUtils;
import torn.gui.IndexedTableModel;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.omea.gui.swing.SortableTableModel;
import torn.omea.gui.swing.SwingModels;
import torn.omea.gui.swing.SwingTableModel;
import torn.util.Formatter;
import torn.util.ResourceManager;

/**
 * A common table class.
 * <p/>
 * It provides table sorting, common renderer installation features and indexing.
 */
@SuppressWarnings({"CloneableClassInSecureContext"})
public class CommonTable extends JTable {
	/**
	 * An empty model. Used whenever this table has no model.
	 */
	private static final TableModel nullModel = new DefaultTableModel();
	// JTable's constructor calls the overridden setModel before this class's field initializers
	// run. While this flag is false, setModel installs only the empty model.
	private boolean initialized = false;
	private boolean provideIndexing;

	/**
	 * The model installed in the table. It is the indexing adapter, if
	 * indexing is installed.
	 */
	private TableModel model;
	/**
	 * The original model. This is what is set with setModel(), even if it is not
	 * the "real" model.
	 */
	private TableModel rootModel;
	// Holds the row-number wrapper, or null when indexing is off.
	private TableModel indexedModel;
	private SortableTableModel sortable;
	private static final Icon ascendingSortedIcon = ResourceManager.getIcon("sorted-ascending.gif");
	private static final Icon descendingSortedIcon = ResourceManager.getIcon("sorted-descending.gif");
	private static final Icon unsortedIcon = ResourceManager.getIcon("sorted-gray.gif");
	private static final Border headerBorder = UIManager.getBorder("TableHeader.cellBorder");
	private final ClickDelegate clickDelegate = new ClickDelegate();
	// -1 means no column is sorted. Otherwise it is a header index that counts the row-number
	// column.
	private int sortedColumn = -1;
	private boolean ascending;
	private final TableCellRenderer headerCellRenderer = new HeaderCellRenderer();
	private static final TableCellRenderer genericCellRenderer = new GenericCellRenderer();
	private static final TableCellRenderer iconRenderer = new IconicRenderer();
	private static final TableCellRenderer timeCellRenderer = new FormattedCellRenderer(DataFormats.timeFormatter);
	private static final TableCellRenderer dateCellRenderer = new FormattedCellRenderer(DataFormats.dateFormatter);
	private static final TableCellRenderer timestampCellRenderer = new FormattedCellRenderer(DataFormats.timestampFormatter);
	private static final TableCellRenderer collectionRenderer = new FormattedCellRenderer(DataFormats.collectionFormatter);
	private static final TableCellRenderer booleanRenderer = new FormattedCellRenderer(DataFormats.booleanFormatter);
	private static final TableCellRenderer numberRenderer = new FormattedCellRenderer(DataFormats.numberFormatter, SwingConstants.RIGHT);
	public static final Color evenCellBackgroundColor = new Color(255, 255, 255);
	// Rows alternate between these two colors by parity in getBackgroundColorForRow.
	public static final Color oddCellBackgroundColor = new Color(242, 242, 242);

	public CommonTable() {
		this(null, false);
	}

	// Indexing is off here.
	public CommonTable(ObjectListModel listModel, ObjectContentModel contentModel, final ColumnsConfiguration columns) {
		this(SwingModels.createTable(listModel, contentModel, columns), false);

		setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		// Widths are applied later on the event thread, after the columns exist. A configured
		// width of -1 leaves that bound unchanged, and column i of the configuration maps to
		// column i of the column model.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				TableColumnModel columnModel = getColumnModel();
				int n = columns.getColumnCount();
				for(int i = 0; i < n; i++) {
					int width = columns.getMinColumnWidth(i);
					if(width != -1)
						columnModel.getColumn(i).setMinWidth(width);
					width = columns.getPreferredColumnWidth(i);
					if(width != -1)
						columnModel.getColumn(i).setPreferredWidth(width);
					width = columns.getMaxColumnWidth(i);
					if(width != -1)
						columnModel.getColumn(i).setMaxWidth(width);
				}
			}
		});
	}

	// super(null) reaches setModel while initialized is false, so the real model is installed only
	// after provideIndexing and the flag are set.
	public CommonTable(TableModel model, boolean provideIndexing) {
		super(null);
		this.provideIndexing = provideIndexing;
		initialized = true;
		setModel(model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getTableHeader().setReorderingAllowed(false);
		getTableHeader().addMouseListener(clickDelegate);
		getTableHeader().addMouseMotionListener(clickDelegate);
	}

	public void setModel(TableModel model) {
		// A null model installs the empty model and returns early, leaving rootModel, sortable and
		// the sort state untouched.
		if(model == null) {
			super.setModel(nullModel);
			return;
		}
		if(!initialized) {
			super.setModel(nullModel);
			return;
		}
		rootModel = model;
		sortable = model instanceof SortableTableModel ? (SortableTableModel) model : null;
		if(provideIndexing) {
			// The wrapper puts a "Lp." row-number column at position 0 and shifts the caller's
			// columns right by one.
			indexedModel = new IndexedTableModel(model, "Lp.");
			model = indexedModel;
		}
		else {
			indexedModel = null;
		}
		this.model = model;
		super.setModel(model);
		// Clears any previous sort for a sortable model, because the new rows are in their own
		// order.
		setSortedColumn(-1, false);
	}

	public boolean isSortingEnabled() {
		// Sorting needs both a SortableTableModel and its enabled flag.
		return sortable != null && sortable.isEnabled();
	}
	
	@SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
	public boolean isIndexingEnabled() {
		return provideIndexing;
	}

	@SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
	public void setEmpty(boolean empty) {
		if(empty)
			super.setModel(GUIUtils.createEmptyTableModel(getContentModel()));
		else
			super.setModel(getContentModel());
	}
	
	protected TableModel getContentModel() {
		return indexedModel != null ? indexedModel : rootModel;
	}

	public void createDefaultColumnsFromModel() {
		// Skipped while the model field is unset during JTable construction, or while the empty or
		// blank model is installed. In that case the current columns are kept.
		if(model == null || getModel() != getContentModel())
			return;

		super.createDefaultColumnsFromModel();
		TableColumnModel cm = getColumnModel();
		// Sort-arrow header renderers are installed only when sorting is possible.
		if(isSortingEnabled() && cm.getColumnCount() > 0)
			installHeaderRenderers();
		if(provideIndexing && cm.getColumnCount() > 0) {
			TableColumn indexColumn = cm.getColumn(0);
			// The row-number column is kept narrow: 40 pixels preferred and at most 80.
			indexColumn.setPreferredWidth(40);
			indexColumn.setMaxWidth(80);
		}

		// When indexing is on, model is the wrapper, so its column count and classes include the
		// row-number column.
		int n = model.getColumnCount();
		for(int count = 0; count < n; count++)
			cm.getColumn(count).setCellRenderer(getRendererForClass(model.getColumnClass(count)));
	}

	/*
	 * Sorting
	 */
	protected final boolean isSorted() {
		return getSortedColumn() != -1;
	}
	
	protected int getSortedColumn() {
		return sortedColumn;
	}

	protected boolean isSortedAscending() {
		// Reports descending when there is no sorter, whatever the stored flag says.
		return sortable == null ? false : ascending;
	}
	
	public void sort(int column, boolean ascending) {
		setSortedColumn(column, ascending);
	}

	// Takes a header index. With indexing on, column 0 is ignored and every other index is shifted
	// down by one for the sorter, so clicking header 3 calls sortTable(2, ...).
	protected void setSortedColumn(int columnIndex, boolean ascending) {
		if(!isSortingEnabled())
			return;
		// never sort by indexing - "Lp"
		if(isIndexingEnabled() && columnIndex == 0)
			return;
		JTableHeader header = getTableHeader();
		int sc = sortedColumn;
		// Repaints both the old and the new header cell so the arrow moves between them.
		if(sc != -1)
			header.repaint(header.getHeaderRect(sc));
		if(columnIndex != -1)
			header.repaint(header.getHeaderRect(columnIndex));
		sortedColumn = columnIndex;
		this.ascending = ascending;
		// Passing -1 only clears the stored state and does not call the sorter.
		if(columnIndex != -1)
			sortable.sortTable(isIndexingEnabled() ? columnIndex - 1 : columnIndex, ascending);
	}

	private void installHeaderRenderers() {
		TableColumnModel columnModel = getColumnModel();
		int n = columnModel.getColumnCount();
		for(int i = 0; i < n; i++)
			columnModel.getColumn(i).setHeaderRenderer(headerCellRenderer);
	}

	public void clear() {
		super.setModel(nullModel);
	}

	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		// The field is reset only when an overriding getSortedColumn reports -1 while the field
		// still holds a column. Its header cell is repainted first.
		if(!isSorted() && sortedColumn != -1) {
			JTableHeader header = getTableHeader();
			if(header != null) {
				header.repaint(header.getHeaderRect(sortedColumn));
			}
			sortedColumn = -1;
		}
	}

	// The order matters because java.sql.Time and Timestamp extend java.util.Date, so they must
	// match before the Date test. For example, Timestamp gets the timestamp renderer,
	// java.sql.Date gets the date renderer and Integer gets the right-aligned number renderer.
	// Collection and Boolean match only exactly, so a List column falls through to the generic
	// renderer.
	private TableCellRenderer getRendererForClass(Class columnClass) {
		if(columnClass == Time.class)
			return timeCellRenderer;
		if(columnClass == Timestamp.class)
			return timestampCellRenderer;
		if(columnClass == Collection.class)
			return collectionRenderer;
		if(columnClass == Boolean.class)
			return booleanRenderer;
		else if(Date.class.isAssignableFrom(columnClass))
			return dateCellRenderer;
		else if(Number.class.isAssignableFrom(columnClass))
			return numberRenderer;
		else if(Icon.class.isAssignableFrom(columnClass))
			return iconRenderer;
		else
			return genericCellRenderer;
	}

	public Color getBackgroundColorForRow(int row) {
		// The low bit picks the color: rows 0 and 2 are white, and row 1 is light gray.
		return (row & 1) == 0 ? evenCellBackgroundColor : oddCellBackgroundColor;
	}

	// One instance per table draws every header cell. It is reconfigured on each call, with glue
	// on both sides centering the text and arrow.
	private class HeaderCellRenderer extends JComponent implements TableCellRenderer {
		private JLabel jlText = new JLabel();
		private JLabel jlIcon = new JLabel();

		public HeaderCellRenderer() {
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			add(Box.createHorizontalGlue());
			add(jlText);
			add(Box.createHorizontalStrut(6));
			add(jlIcon);
			add(Box.createHorizontalGlue());
			setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if(table != null) {
				JTableHeader header = table.getTableHeader();
				if(header != null) {
					jlText.setForeground(header.getForeground());
					jlText.setBackground(header.getBackground());
					jlText.setFont(header.getFont());
				}
			}

			jlText.setText(value == null ? "" : value.toString());
			// The sorted column shows an arrow for its direction, and every other column shows the
			// gray unsorted icon.
			int sortedColumn = getSortedColumn();
			boolean ascending = isSortedAscending();
			if(sortedColumn == column)
				jlIcon.setIcon(ascending ? ascendingSortedIcon : descendingSortedIcon);
			else
				jlIcon.setIcon(unsortedIcon);

			setBorder(headerBorder);
			return this;
		}

		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			// Reports a height one pixel less than the box layout asks for.
			return new Dimension(d.width, d.height - 1);
		}
	}

	private static class GenericCellRenderer extends DefaultTableCellRenderer {
		public GenericCellRenderer() {
			setOpaque(true);
			// Swing would otherwise render cell text that starts with "<html>" as HTML.
			putClientProperty("html.disable", Boolean.TRUE);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The LOADING marker is passed as null so its own text is not shown. It is replaced
			// with localized text below.
			super.getTableCellRendererComponent(table, value == SwingTableModel.LOADING ? null : value, isSelected, hasFocus, row, column);

			if(isSelected) {
				super.setForeground(table.getForeground());
				super.setBackground(table.getSelectionBackground());
			}
			else {
				super.setForeground(table.getForeground());
				// Requires the table to be a CommonTable; any other table fails the cast.
				super.setBackground(((CommonTable) table).getBackgroundColorForRow(row));
			}
			// The renderer is shared across cells and IconicRenderer sets icons, so the icon is
			// cleared on every call.
			setIcon(null);
			setFont(table.getFont());

			if(value == SwingTableModel.LOADING)
				setText(CommonsLanguage.getText("please-wait.loading"));
			else if(value == SwingTableModel.NOT_EXIST)
				setText(CommonsLanguage.getText("please-wait.not-exist"));
			else
				setValue(value);
			return this;
		}

		public void setValue(Object value) {
			setText(value == null ? "" : value.toString());
		}
	}

	// Shows the value only as an icon. A null value clears the icon, and a non-Icon value fails
	// the cast.
	public static final class IconicRenderer extends GenericCellRenderer {
		public void setValue(Object value) {
			setText("");
			setIcon((Icon) value);
		}
	}

	// Sorts only when the mouse is pressed and released over the same header column with no drag
	// or resize in between, instead of using mouseClicked.
	private class ClickDelegate implements MouseListener, MouseMotionListener {
		private int pressedColumn = -1;

		private int getHeaderColumnAt(Point p) {
			JTableHeader header = getTableHeader();
			// columnAtPoint gives -1 outside any column, and converting -1 keeps it -1.
			if(header.contains(p))
				return convertColumnIndexToModel(header.columnAtPoint(p));
			else
				return -1;
		}

		public void mouseClicked(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
			pressedColumn = getHeaderColumnAt(e.getPoint());
		}

		public void mouseReleased(MouseEvent e) {
			if(!isSortingEnabled())
				return;

			// A table with no rows is never sorted from the header.
			if(getRowCount() == 0)
				return;

			if(pressedColumn == -1)
				return;
			int col = getHeaderColumnAt(e.getPoint());
			if(col != -1 && col == pressedColumn) {
				int oldColumn = getSortedColumn();
				boolean ascending = isSortedAscending();
				// A click on a new column sorts it ascending, and each further click on the same
				// column flips the direction.
				setSortedColumn(col, col != oldColumn ? true : !ascending);
			}
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mouseDragged(MouseEvent e) {
			if(pressedColumn != -1) {
				JTableHeader header = getTableHeader();
				int col = getHeaderColumnAt(e.getPoint());
				// The pending click is dropped once the pointer leaves the pressed column or the
				// header reports a column drag or resize.
				if(col != pressedColumn || header.getDraggedColumn() != null || header.getResizingColumn() != null)
					pressedColumn = -1;
			}
		}

		public void mouseMoved(MouseEvent e) {
		}
	}

	private static class FormattedCellRenderer extends GenericCellRenderer {
		private final Formatter formatter;

		public FormattedCellRenderer(Formatter formatter) {
			this.formatter = formatter;
		}

		public FormattedCellRenderer(Formatter formatter, int align) {
			this.formatter = formatter;
			setHorizontalAlignment(align);
		}

		public void setValue(Object obj) {
			// Null becomes empty text. Any other value goes through the formatter.
			setText(obj == null ? "" : formatter.format(obj));
		}
	}
}
