package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.util.FormatUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

public abstract class AutoSizingTableModel extends AbstractTableModel
{
	/**
	 * Shared static formats: SimpleDateFormat is not thread-safe, so these should only be used on
	 * one thread, normally the event thread.
	 */
	protected static final DateFormat timestampFormat = FormatUtil.getTimestampFormat(true);
	protected static final DateFormat DF_TIME = new SimpleDateFormat("HH:mm:ss");
	private static final int DEFAULT_COLUMN_WIDTH = 100;
	private static final long serialVersionUID = -7771983156679074955L;
	
	private int defaultColumnWidth = DEFAULT_COLUMN_WIDTH;
	
	private boolean sortOnUpdateEnabled;

	/**
	 * Return the preferred column width for a given column.  Base class always returns the
	 * same value.
	 * <p>
	 * Override this in the model class rather than setting the width explicitly on the
	 * table columns.
	 */
	public int getPreferredColumnWidth(int columnIndex) {
		return defaultColumnWidth;
	}
	
	
	/**
	 * Returns the default column width used by {@link #getPreferredColumnWidth(int)}.
	 */
	public int getDefaultColumnWidth() {
		return defaultColumnWidth;
	}

	/**
	 * Sets the default column width used by {@link #getPreferredColumnWidth(int)}.
	 */
	public void setDefaultColumnWidth(int defaultColumnWidth) {
		this.defaultColumnWidth = defaultColumnWidth;
	}
	
	/**
	 * @return Whether to sort whenever a row is updated.
	 */
	public boolean isSortOnUpdateEnabled() {
		return sortOnUpdateEnabled;
	}
	
	/**
	 * @param enabled Whether to sort whenever a row is updated.
	 */
	public void setSortOnUpdateEnabled(boolean enabled) {
		this.sortOnUpdateEnabled = enabled;
	}

	/**
	 * Override so that this will sort the table as it's updated.
	 */
	@Override
	public void fireTableRowsUpdated(int firstRow, int lastRow) {
		// A full data-changed event lets a sorter re-sort the whole table, where a row update
		// event would not move the row.
		if (sortOnUpdateEnabled) {
			super.fireTableDataChanged();
		} else {
			super.fireTableRowsUpdated(firstRow, lastRow);
		}
	}
	
	/**
	 * Override so that this will sort the table as it's updated.
	 */
	@Override
	public void fireTableCellUpdated(int row, int column) {
		if (sortOnUpdateEnabled) {
			super.fireTableDataChanged();
		} else {
			super.fireTableCellUpdated(row, column);
		}
	}
	
	public static String formatTimestamp(Date timestamp) {
		return timestamp == null ? "[unknown]" : timestampFormat.format(timestamp);
	}
	
	/**
	 * Class for table values that are a time range.
	 */
	public static class TimeRangeValue implements Comparable<TimeRangeValue> {
		private Date start;
		private Date end;
		
		public TimeRangeValue(Date start, Date end) {
			this.start = start;
			this.end = end;
		}
		
		@Override
		public int compareTo(TimeRangeValue o) {
			// Null start times sort after all known times in ascending order.
			Date d = o.start;
			
			// With both starts null the ranges compare equal regardless of their end times.
			if (start == null && d == null) {
				return 0;
			}
			
			if (start == null && d != null) {
				return 1;
			}
			
			if (start != null && d == null) {
				return -1;
			}
			
			return start.compareTo(d);
		}
		
		@Override
		public String toString() {
			return formatDate(start) + " - " + formatDate(end);
		}
		
		private String formatDate(Date d) {
			return (d == null) ? "[unknown]" : DF_TIME.format(d);
		}
	}

	
	/**
	 * Class for table values that wrap java.util.Date.
	 * <p>
	 * This sets the text displayed in the GUI, whereas the Date object stores the date
	 * itself, for sorting.
	 */
	public static class DateValue implements Comparable<DateValue> {
		private Date date;
		private String notApplicableValue;
		/**
		 * The two constructors that take no format fall back to the shared timestamp format.
		 */
		private DateFormat dateFormat = timestampFormat;
		
		public DateValue(Date date) {
			this.date = date;
			this.notApplicableValue = "[unknown]";
		}
		
		public DateValue(Date date, String notApplicableValue) {
			this.date = date;
			this.notApplicableValue = notApplicableValue;
		}
		
		/**
		 * This constructor leaves notApplicableValue null, so a null date prints as "null" through
		 * string conversion.
		 */
		public DateValue(Date date, DateFormat dateFormat) {
			this.date = date;
			this.dateFormat = dateFormat;
		}
		
		public DateValue(Date date, DateFormat dateFormat, String notApplicableValue) {
			this.date = date;
			this.dateFormat = dateFormat;
			this.notApplicableValue = notApplicableValue;
		}

		@Override
		public int compareTo(DateValue o) {
			Date d = o.date;
			
			if (date == null && d == null) {
				return 0;
			}
			
			if (date == null && d != null) {
				return 1;
			}
			
			if (date != null && d == null) {
				return -1;
			}
			
			// Null dates sort last, after every real date.
			return date.compareTo(o.date);
		}

		@Override
		public String toString() {
			return date == null ? notApplicableValue : dateFormat.format(date);
		}
	}

	
	/**
	 * Class for table values that wrap java.util.Date for an entity in the database. 
	 * <p>
	 * This sets the text displayed in the GUI, whereas the Date object stores the date
	 * itself, for sorting.  The ID is used as a tie-breaker.
	 */
	public static class DbDateValue implements Comparable<DbDateValue> {
		private DateValue date;
		private long id;
		
		public DbDateValue(Date date, DateFormat dateFormat, String notApplicableValue,
				long id) {
			this.date = new DateValue(date, dateFormat, notApplicableValue);
			this.id = id;
		}
		
		public DbDateValue(Date date, DateFormat dateFormat, long id) {
			this.date = new DateValue(date, dateFormat);
			this.id = id;
		}
		
		public DbDateValue(Date date, String notApplicableValue, long id) {
			this.date = new DateValue(date, notApplicableValue);
			this.id = id;
		}


		public DbDateValue(Date date, long id) {
			this.date = new DateValue(date);
			this.id = id;
		}

		@Override
		public int compareTo(DbDateValue o) {
			// Equal dates, including two nulls, fall back to the database ID so that rows have a
			// stable distinct order.
			int result = date.compareTo(o.date);
			
			if (result == 0) {
				result = Long.compare(id, o.id);
			}
			
			return result;
		}

		@Override
		public String toString() {
			return date.toString();
		}
	}

	
	/**
	 * Duration in seconds, shown as minutes and seconds.
	 */
	public static class Duration implements Comparable<Duration> {
		private long duration;
		
		public Duration(long duration) {
			this.duration = duration;
		}
		
		@Override
		public int compareTo(Duration o) {
			// Compares explicitly rather than subtracting, which could overflow for long values.
			return o.duration < duration ? 1 : o.duration > duration ? -1 : 0;
		}
		
		@Override
		public String toString() {
			// Value is whole seconds; 125 gives "02 m 05 s". Minutes are not wrapped into hours,
			// so 3600 gives "60 m 00 s".
			return String.format("%02d m %02d s", duration / 60, duration % 60);
		}
	}

}
