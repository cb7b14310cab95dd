/*
 * Keeps an editable list of entries behind a table with add, edit and delete buttons. Every
 * element of the list handed to the constructor passes through makeCopy, and the panel works on
 * the results. Subclasses supply the copy, the table model, the visibility and delete rules, and
 * the reactions to the buttons, and they report results back through addEntry, updateEntry and
 * deleteEntry. initialiseUi has to run before any button or selection call, because it creates the
 * table and model those calls read. setShowEditButton only has an effect when called before
 * initialiseUi.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.ui.InputDialog;
import com.albenex.pss.manager.ui.ListTable;
import com.albenex.pss.manager.ui.ListTableModel;
import com.albenex.pss.util.UiUtil;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class InputListDialogPanel<E> extends InputDialogPanel2 implements
		ActionListener {

	private static final long serialVersionUID = 1L;
	protected List<E> entries;
	protected int visibleRows = 15;
	protected String addBtnLabel = "New...";
	protected String editBtnLabel = "Edit...";
	protected String deleteBtnLabel = "Delete...";
	protected ListTableModel<E> tableModel;
	protected ListTable<E> table;
	private boolean showEditButton = true;
	private JButton addEntryBtn;
	private JButton editEntryBtn;
	private JButton deleteEntryBtn;
	private E recentlySelectedEntry;

	public InputListDialogPanel(final InputDialog inputDialog,
			final String tabName, final String title,
			final List<E> originalEntries) {
		super(inputDialog, tabName, title);
		// entries holds the copies, including any that isEntryVisible later keeps out of the
		// table.
		entries = new ArrayList<E>(originalEntries.size());
		for (E original : originalEntries) {
			final E copy = makeCopy(original);
			entries.add(copy);
		}
	}
	
	protected abstract E makeCopy(E entry);
	protected abstract boolean isEntryVisible(E entry);
	protected abstract boolean canDeleteEntry(E entry);
	protected abstract ListTableModel<E> makeTableModel();
	protected abstract void editPressed(E entry) throws Exception;
	protected abstract void newPressed() throws Exception;
	protected abstract void entryDeleted(E entry);
	protected abstract boolean validateTab();
	
	public void setShowEditButton(boolean showEditButton) {
		this.showEditButton = showEditButton;
	}

	public List<E> getEntries() {
		return entries;
	}

	protected void initialiseUi() {
		addEntryBtn = UiUtil.makeSideButton(addBtnLabel, true, this);
		if (showEditButton) {
			editEntryBtn = UiUtil.makeSideButton(editBtnLabel, false, this);
		}
		deleteEntryBtn = UiUtil.makeSideButton(deleteBtnLabel, false, this);
		
		tableModel = makeTableModel();
		// Hidden entries stay in entries, so getEntries returns them alongside the visible rows.
		for (E entry : entries) {
			if (isEntryVisible(entry)) {
				tableModel.add(entry, false);
			}
		}
		table = new ListTable<E>(tableModel, visibleRows);
		JPanel tablePanel = UiUtil.makeTablePanel(table,
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						// Waiting until the selection stops adjusting updates the buttons once per
						// change rather than for each intermediate event.
						if (!e.getValueIsAdjusting()) {
							recentlySelectedEntry = getSelectedEntry();
							if (editEntryBtn != null) {
								editEntryBtn.setEnabled(recentlySelectedEntry != null);	
							}
							// Delete is enabled only for a selected row that canDeleteEntry
							// accepts, and deleteEntry checks canDeleteEntry again before acting.
							deleteEntryBtn
									.setEnabled(recentlySelectedEntry != null
									&& canDeleteEntry(recentlySelectedEntry));
						}
					}
				}, editEntryBtn, addEntryBtn, editEntryBtn, deleteEntryBtn);
		addComponent(tablePanel, 1, 1, GridBagConstraints.CENTER, 1);
	}

	protected E getSelectedEntry() {
		// Maps the table's selected row index to its entry through the model.
		return tableModel.getRow(table.getSelectedRow());
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		try {
			if (src == addEntryBtn) {
				newPressed();
			} else {
				E selected = getSelectedEntry();
				// Edit and delete do nothing when no row is selected, while the add button needs
				// no selection.
				if (selected != null) {
					if (src == editEntryBtn) {
						editPressed(selected);
					} else if (src == deleteEntryBtn) {
						deleteEntry(selected);	
					}
				}
			}
		} catch (Exception x) {
			// Any exception thrown by a subclass handler is shown through ui.error instead of
			// leaving this listener.
			ui.error(x);
		}
	}
	
	/**
	 * Adds an entry to the internal list and to the table.
	 * Makes the new entry selected.
	 */
	protected final void addEntry(E entry) {
		entries.add(entry);
		// The entry goes into the table without the isEntryVisible check that initialiseUi
		// applies.
		tableModel.add(entry, false);
		// Selecting afterwards relies on the row already being in the model.
		table.setSelectedRow(entry);
	}

	/**
	 * Replaces the first entry with the second in the internal list, updates the
	 * first entry's row in the table and makes it selected.
	 */
	protected final void updateEntry(E entry, E updatedEntry) {
		// The table row is found by the old entry and then holds the replacement, even when an edit
		// makes the replacement unequal to the old entry.
		entries.set(entries.indexOf(entry), updatedEntry);
		// The list update above needs entry to be present, because indexOf returns -1 for a
		// missing element and List.set then throws.
		tableModel.getEntries().set(tableModel.getRowIndex(entry), updatedEntry);
		tableModel.update(updatedEntry);
		table.setSelectedRow(updatedEntry);
	}
	
	protected boolean confirmDelete(E entry) {
		// Yes returns YES_OPTION, which has the same value as OK_OPTION, so Yes confirms and No or
		// closing the dialog cancels.
		return JOptionPane.showConfirmDialog(
				InputListDialogPanel.this,
				"Are you sure you want to delete this entry?",
				"Confirm delete",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
	}
	
	protected final void deleteEntry(E entry) {
		// canDeleteEntry runs first, so no confirmation dialog appears for an entry that cannot be
		// deleted.
		if (canDeleteEntry(entry) && confirmDelete(entry)) {
			// The entry goes to the table model with the flag true and is then reported to
			// entryDeleted, and entries itself is not changed here.
			tableModel.update(entry, true);
			entryDeleted(entry);	
		}
	}
}
