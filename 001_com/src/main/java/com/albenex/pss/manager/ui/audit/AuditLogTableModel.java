/*
 * Shows audit entries as a six-column table of client, timestamp, event type, user, details and
 * message, with tooltips on the last two columns.
 */
package com.albenex.pss.manager.ui.audit;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.ui.AutoSizingTableModel;
import com.albenex.pss.manager.ui.ListTableModel;
import com.albenex.pss.manager.ui.RowOrientedTableModel;

public class AuditLogTableModel extends ListTableModel<AuditEntry> {

	private static final long serialVersionUID = 1L;

	@Override
	public Class<?> getColumnClass(int col) {
		switch (col) {
		case 1:
			return AutoSizingTableModel.DbDateValue.class;
		case 2:
			return AuditEntry.EventType.class;
		default:
			return String.class;
		}
	}
	
	@Override
	protected void addInitialColumns() {
		this.addColumn(new RowOrientedTableModel.Column<AuditEntry>("Client", 150) {
			@Override
			public Object getValue(AuditEntry entry) {
				return new String(entry.getClient());
			}
		});
		
		
		this.addColumn(new RowOrientedTableModel.Column<AuditEntry>("Timestamp", 170) { 
			@Override
			public Object getValue(AuditEntry entry) {
				// The cell value carries the entry id together with the timestamp, not only the
				// date.
				return new AutoSizingTableModel.DbDateValue(entry.getTimestamp(), entry.getId());
			}
		});
		
		this.addColumn(new RowOrientedTableModel.Column<AuditEntry>("Event Type", 160) {
			@Override
			public Object getValue(AuditEntry entry) {
				return entry.getEventType();
			}
		});
		
		this.addColumn(new RowOrientedTableModel.Column<AuditEntry>("User", 110) {
			@Override
			public Object getValue(AuditEntry entry) {
				// getUser() must be non-null for every entry shown.
				return entry.getUser().getFullUsername(false);
			}
		});
		
		this.addColumn(new RowOrientedTableModel.ToolTipColumn<AuditEntry>("Details", 190) {
			@Override
			public Object getValue(AuditEntry entry) {
				return entry.getDetailsReport();
			}

			@Override
			public String getToolTip(AuditEntry entry) {
				return entry.getDetailsReport();
			}
		});
		
		this.addColumn(new RowOrientedTableModel.ToolTipColumn<AuditEntry>("Message", 260) {
			@Override
			public Object getValue(AuditEntry entry) {
				return entry.getText();
			}

			@Override
			public String getToolTip(AuditEntry entry) {
				String details = entry.getText();
				if (details.length() > 65)
					return details;
				return null;
			}
		});
	}
}
