/*
 * A table model listing export jobs, one row per job, over six columns built in addInitialColumns.
 * The column class for index 1 is DateValue so the Created column is typed as a date, and every
 * other column is typed as String.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.model.ExportJob;

public class ExportJobTableModel extends ListTableModel<ExportJob> {

    private static final long serialVersionUID = 1L;

    public ExportJobTableModel() {
        super();
    }

    @Override
    public Class<?> getColumnClass(int col) {
        // Indexes follow the order of addColumn calls below, where index 1 is "Created".
        // Reordering the columns means updating this switch.
        switch (col) {
            case 1:
                return AutoSizingTableModel.DateValue.class;
            default:
                return String.class;
        }
    }

    @Override
    protected void addInitialColumns() {
        addColumn(new RowOrientedTableModel.Column<ExportJob>("Type", 125) {
            @Override
            public Object getValue(ExportJob job) {
                // An automatic job whose profile prints as "Full" shows "Auto Full". A manual job
                // shows just "Full".
                return (job.isAutomatic() ? "Auto " : "") + job.getProfile().toString();
            }
        });
        addColumn(new RowOrientedTableModel.Column<ExportJob>("Created", 150) {
            @Override
            public Object getValue(ExportJob job) {
                // Wrapped in DateValue to match the column class declared for index 1.
                return new AutoSizingTableModel.DateValue(job.getJobCreationTimeStamp());
            }
        });
        addColumn(new RowOrientedTableModel.Column<ExportJob>("Description", 100) {
            @Override
            public Object getValue(ExportJob job) {
                return job.getDescription();
            }
        });
        addColumn(new RowOrientedTableModel.Column<ExportJob>("Created by", 100) {
            @Override
            public Object getValue(ExportJob job) {
                return job.getCreatedBy();
            }
        });
        addColumn(new RowOrientedTableModel.Column<ExportJob>("Signature", 50) {
            @Override
            public Object getValue(ExportJob job) {
                return job.getSignature();
            }
        });
        // The cell value and its tooltip are the same status text, formatted with the shared
        // timestamp format.
        addColumn(new RowOrientedTableModel.ToolTipColumn<ExportJob>("Status", 200) {
            @Override
            public Object getValue(ExportJob job) {
                return getToolTip(job);
            }

            @Override
            public String getToolTip(ExportJob job) {
                return job.getStatusMessage(AutoSizingTableModel.timestampFormat);
            }
        });
    }

}
