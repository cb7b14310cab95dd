package com.albenex.pss.manager.ui.monitor;

import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.ui.RowOrientedTableCellRenderer;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;

/**
 * Shows the warnings that have not been read yet in bold.
 */
public class WarningsTableCellRenderer extends RowOrientedTableCellRenderer<Warning> {

    private static final long serialVersionUID = 1L;

    public WarningsTableCellRenderer(WarningsTableModel model) {
        super(model);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Warning warning = model.getRow(table.convertRowIndexToModel(row));
        boolean unread = warning != null && !warning.isRead();
        component.setFont(table.getFont().deriveFont(unread ? Font.BOLD : Font.PLAIN));
        return component;
    }
}
