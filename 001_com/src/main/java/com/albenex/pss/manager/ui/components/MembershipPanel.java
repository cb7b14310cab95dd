/*
 * Shows a table of the entries that includeEntry accepts, with a trailing checkbox column
 * recording whether each entry belongs to a working set of memberships. The set starts as a copy
 * of the existing memberships and changes only when that column is ticked or cleared.
 * getMemberships returns the edited set, while the set passed to the constructor keeps its
 * contents. Ticking or clearing an administrators role also switches input on the optional extra
 * panel.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.ui.InputDialog;
import com.albenex.pss.manager.ui.ListTable;
import com.albenex.pss.manager.ui.ListTableModel;
import com.albenex.pss.manager.ui.RowOrientedTableModel;
import com.albenex.pss.util.UiUtil;

import java.awt.GridBagConstraints;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

/**
 * Generic panel for adding and removing entries from a group / set of entries.
 */
public abstract class MembershipPanel<E> extends InputDialogPanel {
	protected Set<E> memberships;
	private Set<E> originalMemberships;
	private Collection<E> allEntries;

	private static final long serialVersionUID = 1L;
	protected int visibleRows = 10;
	protected String membershipLabel = "Is member?";
	private MembershipPanel<E>.MembershipTableModel tableModel;
	private ListTable<E> table;
	private JPanel jPanel;

	public MembershipPanel(final InputDialog inputDialog, final String tabName, final String title,
			final Collection<E> allEntryKeys, final Set<E> existingEntryKeys, JPanel jPanel) {
		super(inputDialog, tabName, title);
		this.allEntries = allEntryKeys;
		this.originalMemberships = existingEntryKeys;
		// A new HashSet copy, so edits never reach existingEntryKeys.
		this.memberships = new HashSet<E>(originalMemberships);
		// Is null when the shorter constructor is used.
		this.jPanel=jPanel;
	}
	
	public MembershipPanel(final InputDialog inputDialog, final String tabName, final String title,
			final Collection<E> allEntryKeys, final Set<E> existingEntryKeys) {
		this(inputDialog, tabName, title, allEntryKeys, existingEntryKeys, null);
	}

	public abstract MembershipPanel<E>.MembershipTableModel makeTableModel();
	public abstract boolean includeEntry(E entity);
	public abstract boolean isEntryEditable(final E entity);
	public Set<E> getMemberships() {
		return memberships;
	}

	protected void initialiseUi() {
		tableModel = makeTableModel();
		// Entries rejected by includeEntry get no row, so their membership cannot be changed here,
		// but any they already hold stays in the set.
		for (E entry : allEntries) {
			if (includeEntry(entry)) {
				tableModel.add(entry, false);
			}
		}
		// visibleRows is read here, so subclasses must set it before initialiseUi runs.
		table = new ListTable<E>(tableModel, visibleRows);
		JPanel tablePanel = UiUtil.makeTablePanel(table, null, null);
		addComponent(tablePanel, 1, 1, GridBagConstraints.CENTER, 1);
	}

	/**
	 * An inner class, so each instance reads the memberships set and membershipLabel of the panel
	 * that created it.
	 */
	public abstract class MembershipTableModel extends ListTableModel<E> {
		private static final long serialVersionUID = 8025155920685738550L;

		@Override
		protected void addTrailingColumns() {
			addColumn(new RowOrientedTableModel.Column<E>(membershipLabel, 100) {
				public Object getValue(E entry) {
					return memberships.contains(entry);
				}
			});
		}

		/**
		 * The membership column is recognised only by being the last column.
		 */
		private boolean isLastColumn(int columnIndex) {
			return columnIndex == getColumnCount() - 1;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Reporting Boolean makes JTable show and edit this column as a checkbox.
			return isLastColumn(columnIndex) ? Boolean.class : super
					.getColumnClass(columnIndex);
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return isLastColumn(columnIndex)
					&& isEntryEditable(getRow(rowIndex));
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			if (isLastColumn(col)) {
				// Reads the row through the panel's tableModel field, which initialiseUi sets from
				// makeTableModel.
				E permission = tableModel.getRow(row);
				Boolean selected = (Boolean) value;
				if (permission instanceof PssRole) {
					PssRole pssGroup = (PssRole) permission;
					if (pssGroup.getRoleType().equals(
							PssRole.PssRoleType.ADMINISTRATORS)) {
						// Ticking the administrators role disables input on the extra panel, and
						// clearing it enables that input again.
						enableInput(getJPanel(), !selected);
					}
				}
				if (selected) {
					memberships.add(permission);
				} else {
					memberships.remove(permission);
				}
				// Notifies the table so the checkbox repaints from the updated memberships set.
				fireTableCellUpdated(row, col);
			}
		}
	}

	public JPanel getJPanel() {
		return jPanel;
	}
}
