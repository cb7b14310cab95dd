package com.albenex.pss.manager.ui;

import com.albenex.pss.i18n.UiBundle;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;

/**
 * A TableModel that handles some details of relationship between columns and
 * rows, especially in the case where the row object is not directly available
 * by column index.
 */
public abstract class RowOrientedTableModel<R> extends AutoSizingTableModel {

	private static final long serialVersionUID = 4839444098025672789L;

	protected final Ui							ui;

	private List<Column<R>>						columns;

	private boolean								rowsMayBeHighlighted;
	
	/**
	 * Provide a null Ui - means uiUpdate will not redraw the table.
	 */
	public RowOrientedTableModel() {
		ui = null;
	}

	/**
	 * Provide a Ui to let uiUpdate redraw the table.
	 */
	public RowOrientedTableModel(Ui ui) {
		this.ui = ui;
	}

	/**
	 * Wraps up a table column preferred width together with information as to
	 * how to obtain the row value for the column.
	 */
	public static abstract class Column<R> {
		public final String name;
		public final UiBundle.Key nameKey;
		public final int preferredWidth;
		public int modelIndex;

		public Column(String name, int preferredWidth) {
			this.name = name;
			nameKey = null;
			this.preferredWidth = preferredWidth;
		}

		public Column(UiBundle.Key name, int preferredWidth) {
			this.name = null;
			nameKey = name;
			this.preferredWidth = preferredWidth;
		}

		public abstract Object getValue(R row);

		public Class<?> getColumnClass() {
			return Object.class;
		}
	}

	/**
	 * For a table that supports cell tool tips.
	 */
	public static abstract class ToolTipColumn<R> extends Column<R> {
		public ToolTipColumn(String name, int preferredWidth) {
			super(name, preferredWidth);
		}

		public abstract String getToolTip(R row);
	}
	/**
	 * For a table that supports cell buttons.
	 */
	public static abstract class ActionColumn<R> extends Column<R> {
		private final UiBundle.Key action;
		public ActionColumn(String name, int preferredWidth) {
			super(name, preferredWidth);
			action = null;
		}
		public ActionColumn(UiBundle.Key headerText, UiBundle.Key actionText, int preferredWidth) {
			super(headerText, preferredWidth);
			action = actionText;
		}
		@Override
		public Object getValue(R row) {
			return action == null ? name + "..." : action;
		}
		public abstract void actionPerformed(R row);
	}

	/**
	 * Initialise the table columns if they have not been previously set up.
	 */
	@Override
	public int getColumnCount() {
		// Columns are built lazily on first call, so subclass fields used by addInitialColumns are
		// set by then; the other column methods read columns directly and assume this has already
		// run.
		if (columns == null) {
			this.columns = new ArrayList<RowOrientedTableModel.Column<R>>();
			addInitialColumns();
			addTrailingColumns();
		}
		return columns.size();
	}

	/**
	 * Should call addColumn for each of the column definitions in a known
	 * order.
	 */
	protected abstract void addInitialColumns();

	/**
	 * Can optionally add additional columns that will come after any that
	 * are added by addInitialColumns/addColumn calls.
	 */
	protected void addTrailingColumns() {
		
	}
	
	/**
	 * Records the column's position at the time it is added, so modelIndex equals its index in the
	 * list only while columns are appended in order.
	 */
	protected Column<R> addColumn(Column<R> column) {
		column.modelIndex = columns.size();
		this.columns.add(column);
		return column;
	}

	/**
	 * Unlike the single-argument form, this insert leaves modelIndex unset and shifts later
	 * columns without updating their modelIndex values.
	 */
	protected void addColumn(int index, Column<R> column) {
		this.columns.add(index, column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		if (column < columns.size()) {
			return columns.get(column).getColumnClass();
		} else {
			return super.getColumnClass(column);
		}
	}

	@Override
	public String getColumnName(int column) {
		if (column < columns.size()) {
			Column<R> c = columns.get(column);
			if (c.nameKey != null) {
				// A key-named column needs a non-null ui; with the no-argument constructor this
				// dereferences null.
				return ui.getString(c.nameKey);
			} else {
				return c.name;
			}
		} else {
			return super.getColumnName(column);
		}
	}

	@Override
	public int getPreferredColumnWidth(int column) {
		if (column < columns.size()) {
			return columns.get(column).preferredWidth;
		} else {
			return super.getPreferredColumnWidth(column);
		}
	}

	@Override
	public Object getValueAt(int row, int column) {
		if (column < columns.size()) {
			R rowValue = getRow(row);
			if (rowValue != null) {
				Object value = columns.get(column).getValue(rowValue);
				// Values that are bundle keys are translated here, so columns may return a key and
				// get localised text; this also needs a non-null ui.
				if (value instanceof UiBundle.Key) {
					return ui.getString((UiBundle.Key)value);
				} else {
					return value;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public abstract R getRow(int row);

	/**
	 * A selection event reports a range; the first end is checked before the last, and null means
	 * neither end is currently selected.
	 */
	public R getTableSelection(JTable table, ListSelectionEvent e) {
		if (table.isRowSelected(e.getFirstIndex())) {
			return getRow(e.getFirstIndex());
		} else if (table.isRowSelected(e.getLastIndex())) {
			return getRow(e.getLastIndex());
		} else {
			return null;
		}
	}

	public boolean columnHasToolTip(int column) {
		if (column < columns.size()) {
			return columns.get(column) instanceof ToolTipColumn;
		} else {
			return false;
		}
	}

	public String getToolTip(int row, int column) {
		if (column < columns.size()) {
			R rowValue = getRow(row);
			if (rowValue != null) {
				Column<R> col = columns.get(column);
				if (col instanceof ToolTipColumn) {
					return ((ToolTipColumn<R>)col).getToolTip(rowValue);
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public void setRowsMayBeHighlighted(boolean rowsMayBeHighlighted) {
		this.rowsMayBeHighlighted = rowsMayBeHighlighted;
	}

	public boolean rowsMayBeHighlighted() {
		return rowsMayBeHighlighted;
	}

	public boolean isRowHighlighted(int row) {
		return false;
	}
	
	public boolean columnHasAction(int column) {
		return column < columns.size() && columns.get(column) instanceof ActionColumn; 
	}

	public void performColumnAction(int row, int column) {
		// No bounds or type check: callers must first confirm columnHasAction, or this throws a
		// ClassCastException or IndexOutOfBoundsException.
		ActionColumn<R> ac = (ActionColumn<R>)columns.get(column);
		ac.actionPerformed(getRow(row));
	}

	public boolean columnUsesClicks(int column) {
		// Unlike columnHasAction, an index past the last column throws here instead of returning
		// false.
		return columns.get(column) instanceof ActionColumn;
	}

	public void uiUpdate() {
		// A structure change makes the table rebuild its columns, so translated header names are
		// fetched again.
		if (redrawOnUiUpdate())	 fireTableStructureChanged();
	}

	protected boolean redrawOnUiUpdate() {
		return ui != null;
	}
}
