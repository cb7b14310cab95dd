package com.albenex.pss.manager.ui;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

/**
 * A JTable that takes column widths from an AutoSizingTableModel and sizes its row height from the
 * first row once data exists.
 */
public class AutoSizingTable extends JTable
{
	private static final long serialVersionUID = 1L;
	private boolean rowHeightCalculated = false;

	public AutoSizingTable(AutoSizingTableModel model, int numVisibleRows) {
		super(model);
		setColWidthsAndScrollableSize();
		// Must follow the width setup, since the viewport width is summed from the preferred
		// column widths.
		setPreferredScrollableViewPortSizeFromPreferredWidths(numVisibleRows);
		getTableHeader().setReorderingAllowed(false);
	}
	
	/**
	 * Sets default column widths from the model.
	 */
	@Override
	public void createDefaultColumnsFromModel() {
		super.createDefaultColumnsFromModel();
		setColWidthsAndScrollableSize();
	}
	
	/**
	 * Recalculates the row height when there is data in the first row.
	 * 
	 * @see #recalculateRowHeight(int)
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		// Row height is measured only once, on the first non-header change that leaves at least
		// one row; later data does not resize rows.
		if (!rowHeightCalculated && e.getFirstRow() != TableModelEvent.HEADER_ROW &&
				getRowCount() != 0) {
			recalculateRowHeight(0);
		}
			
	}
	
	/**
	 * Recalculates the row height from the contents of the first row.
	 * <p>
	 * If there are no rows, this method does nothing, unless minimumHeight is greater than
	 * 0, in which case row height is set to minimumHeight. 
	 * 
	 * @param minimumHeight absolute minimum row height
	 */
	public void recalculateRowHeight(int minimumHeight) {
		if (getRowCount() == 0) {
			if (minimumHeight > 0) {
				setRowHeight(minimumHeight);
				rowHeightCalculated = true;
			}
			return;
		}
		int rowHeight = minimumHeight;
        for (int column = 0; column < getColumnCount(); column++)
        {
            // Taking the tallest renderer across the columns keeps every cell of row 0 fully
            // visible; minimumHeight is the floor.
            rowHeight = Math.max(rowHeight,
            		prepareRenderer(getCellRenderer(0, column), 0, column).getPreferredSize().height);
        }
        setRowHeight(rowHeight);
        rowHeightCalculated = true;
	}

	/**
	 * Sets preferred column width for each column from
	 * AutoSizingTableModel#getPreferredColumnWidth(int).
	 * 
	 * @see AutoSizingTableModel#getPreferredColumnWidth(int)
	 */
	private void setColWidthsAndScrollableSize() {
		if (dataModel instanceof AutoSizingTableModel) {
			setColWidthsAndScrollableSize((AutoSizingTableModel)dataModel);
		}
	}

	/**
	 * Sets preferred column width for each column from
	 * AutoSizingTableModel#getPreferredColumnWidth(int).
	 * 
	 * @param model The table model.
	 * @see AutoSizingTableModel#getPreferredColumnWidth(int)
	 */
	private void setColWidthsAndScrollableSize(AutoSizingTableModel model) {
		for (int i = 0; i < getColumnCount(); i++) {
			int prefWidth = model.getPreferredColumnWidth(i);
			// The model can report more columns than the column model holds while columns are
			// being rebuilt, so absent columns are skipped.
			if (i < getColumnModel().getColumnCount()) {
				TableColumn col = getColumnModel().getColumn(i); 
				col.setPreferredWidth(prefWidth);
			}
		}
	}

	/**
	 * Sets the preferred scrollable viewport size from the preferred column widths.
	 * <p>
	 * Does nothing if numVisibleRows is 0.
	 * 
	 * @param numVisibleRows The number of rows to show on-screen.
	 */
	private void setPreferredScrollableViewPortSizeFromPreferredWidths(int numVisibleRows) {
		// Starts at 30 pixels above the column sum; with three 100-pixel columns the preferred
		// width is 330.
		int totalTableWidth = 30;
		
		for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
			totalTableWidth += getColumnModel().getColumn(i).getPreferredWidth();
		}
		
		if (numVisibleRows != 0) {
			// Uses the current row height, which before any data is the JTable default, not the
			// measured height.
			int totalTableHeight = getRowHeight() * numVisibleRows;
			setPreferredScrollableViewportSize(new Dimension(totalTableWidth, totalTableHeight));
		}
	}
}
