/*
 * Table model listing Warnings in three columns: read state as "Read" or "New", the time a warning
 * was last reported, and its title formatted through the supplied bundle accessor.
 */
package com.albenex.pss.manager.ui.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.ui.ListTableModel;
import com.albenex.pss.manager.ui.RowOrientedTableModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WarningsTableModel extends ListTableModel<Warning> {
    
    private static final long serialVersionUID = -6952181661314309543L;
    /**
     * Formats as day/month/year, a spaced dash, then 24-hour hours and minutes.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy - HH:mm");
    private final UiBundle.Accessor ui;
    
    public WarningsTableModel(UiBundle.Accessor ui) {
        this.ui = ui;
    }       
    
    @Override
    protected void addInitialColumns() {
        addColumn(new RowOrientedTableModel.Column<Warning>("Status", 50) {            
            @Override
            public Object getValue(Warning warning) {
                // An unread warning shows "New" until warningSelected in the browser marks it read
                // and an update event refreshes the row.
                return warning.isRead() ? "Read" : "New";
            }
        });              
        addColumn(new RowOrientedTableModel.Column<Warning>("Last Seen", 140) {            
            @Override
            public Object getValue(Warning warning) {
                return formatDate(warning.getLastReportedDate());
            }
        });        
        addColumn(new RowOrientedTableModel.Column<Warning>("Problem", 400) {            
            @Override
            public Object getValue(Warning warning) {
                return ui.formatString(warning.getTitle());
            }
        });        
    }
    
    // SimpleDateFormat is not thread-safe
    private String formatDate(Date date) {
        // Locks on this model's own formatter, so concurrent cell requests format one at a time.
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }

}
