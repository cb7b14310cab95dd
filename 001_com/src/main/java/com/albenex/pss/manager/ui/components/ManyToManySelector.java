/*
 * Lets the user pick an ordered subset of entries by moving them between an available list and a
 * selected list, and reorder the selected one. The two DefaultListModel fields hold all the state:
 * the constructor fills them, the button listeners move items between them, and getSelected reads
 * the selected model in its current order. Callers may set a renderer and then call initialise
 * once to build the lists, buttons and layout. Each button starts disabled and is enabled by the
 * selection listeners according to where the chosen item sits.
 */
package com.albenex.pss.manager.ui.components;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ManyToManySelector<T> extends InputDialogPanel {

	private static final long serialVersionUID = 1L;
	private final String availableLabel;
	private final String selectedLabel;
	/**
	 * When false, Remove stays disabled while the selected list holds only one entry, so the
	 * buttons can never empty it.
	 */
	private final boolean allowEmptySelection;
	private final DefaultListModel<T> availableModel;
	private final DefaultListModel<T> selectedModel;
	private JButton addButton;
	private JButton removeButton;
	private JButton upButton;
	private JButton downButton;
	private ListCellRenderer<T> cellRenderer = null;

	public ManyToManySelector(final UiDialog inputDialog, final String tabName,
			final String title, final String availableLabelText,
			final String selectedLabelText, final List<T> allEntries,
			final List<T> selectedEntries, boolean allowEmptySelection) {
		super(inputDialog, tabName, title);
		this.availableLabel = availableLabelText;
		this.selectedLabel = selectedLabelText;
		this.allowEmptySelection = allowEmptySelection;
		selectedModel = new DefaultListModel<T>();
		// Selected entries keep the order of selectedEntries, including any that are not in
		// allEntries.
		for (T entry : selectedEntries) {
			selectedModel.addElement(entry);
		}
		availableModel = new DefaultListModel<T>();
		for (T entry : allEntries) {
			// contains compares with equals, so with all entries A, B, C and B selected, the
			// available list becomes A, C.
			if (!selectedEntries.contains(entry)) {
				availableModel.addElement(entry);
			}
		}
	}
	
	/**
	 * Must be called before initialise, because buildList reads cellRenderer only when the lists
	 * are created.
	 */
	public ManyToManySelector<T> setRenderer(ListCellRenderer<T> rend) {
		this.cellRenderer = rend;
		return this;
	}

	public ManyToManySelector<T> initialise() {
		final JList<T> availableList = buildList(availableModel);
		availableList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {
					final int selected = availableList.getSelectedIndex();
					// Index -1 means nothing is chosen, which passes null on and disables Add.
					final T entry = (selected == -1 ? null : availableModel
							.get(selected));
					availableSelectChanged(entry);
				}
			}
		});
		final JList<T> selectedList = buildList(selectedModel);
		selectedList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {
					final int selected = selectedList.getSelectedIndex();
					final T entry = (selected == -1 ? null : selectedModel
							.get(selected));
					selectedSelectChanged(entry);
				}
			}
		});
		// Add, remove, up and down buttons
		addButton = buildActionButton("Add");
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final int index = availableList.getSelectedIndex();
				// The chosen item leaves the available list and is appended to the end of the
				// selected list, where it becomes the selection.
				selectedModel.addElement(availableModel.remove(index));
				selectedList.setSelectedIndex(selectedModel.size() - 1);
				// Keeps the cursor at the same position or the new last one, so removing index 2
				// of 3 leaves 2 items and selects index 1, and emptying the list gives -1, which
				// clears the selection.
				availableList.setSelectedIndex(Math.min(index,
						availableModel.size() - 1));
			}
		});
		removeButton = buildActionButton("Remove");
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final int index = selectedList.getSelectedIndex();
				// A removed item is appended to the end of the available list rather than put back
				// in its former place.
				availableModel.addElement(selectedModel.remove(index));
				// Uses the same clamping as Add, so removing index 1 of 2 leaves one entry and
				// selects index 0.
				selectedList.setSelectedIndex(Math.min(index,
						selectedModel.size() - 1));
				availableList.setSelectedIndex(availableModel.size() - 1);
			}
		});
		upButton = buildActionButton("Up");
		upButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final int index = selectedList.getSelectedIndex();
				// Up is enabled only above index 0, so index - 1 is always valid, and an item at
				// index 2 is taken out and reinserted at 1.
				selectedModel.insertElementAt(selectedModel.remove(index),
						index - 1);
				selectedList.setSelectedIndex(index - 1);
			}
		});
		downButton = buildActionButton("Down");
		downButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final int index = selectedList.getSelectedIndex();
				// Down is enabled only below the last index; for example, with n entries the index
				// is at most n - 2, so after removal index + 1 is at most the new size n - 1,
				// which insertElementAt accepts.
				selectedModel.insertElementAt(selectedModel.remove(index),
						index + 1);
				// The selection moves with the item, so repeated presses keep moving the same
				// entry.
				selectedList.setSelectedIndex(index + 1);
			}
		});
		// Left and right panels
		JComponent availablePanel = buildListPanel(availableList,
				availableLabel);
		JComponent selectedPanel = buildListPanel(selectedList, selectedLabel);
		// Middle button panel
		JPanel buttonsPanel = new JPanel(new GridLayout(4, 1));
		buttonsPanel.add(addButton);
		buttonsPanel.add(removeButton);
		buttonsPanel.add(upButton);
		buttonsPanel.add(downButton);
		// Add components
		JPanel outer = new JPanel(new GridBagLayout());
		// The list panels have horizontal weight 1 and fill both ways, while the button column has
		// weight 0 and no fill, so extra width goes to the lists and the buttons keep their
		// natural size.
		outer.add(
				availablePanel,
				new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
						GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
		outer.add(buttonsPanel, new GridBagConstraints(1, 0, 1, 1, 0, 1,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						2, 10, 2, 10), 0, 0));
		outer.add(selectedPanel, new GridBagConstraints(2, 0, 1, 1, 1, 1,
				GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH,
				new Insets(2, 2, 2, 2), 0, 0));

		addWideComponent(outer, true);

		return this;
	}

	private JButton buildActionButton(final String label) {
		JButton button = new JButton(label);
		// Buttons start disabled, and the selection listeners enable them once a usable item is
		// chosen.
		button.setEnabled(false);
		return button;
	}

	private JList<T> buildList(final ListModel<T> model) {
		final JList<T> list = new JList<T>(model);
		// Single selection matches the listeners, which read only getSelectedIndex.
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (cellRenderer != null) {
			list.setCellRenderer(cellRenderer);
		}
		return list;
	}

	private JPanel buildListPanel(final JList<T> list, final String title) {
		final JScrollPane scrollPane = new JScrollPane(list);
		final JPanel panel = new JPanel(new BorderLayout());
		final JLabel titleLabel = new JLabel(title);
		panel.add(titleLabel, BorderLayout.NORTH);
		panel.add(scrollPane, BorderLayout.CENTER);
		return panel;
	}

	private void availableSelectChanged(T availableEntry) {
		addButton.setEnabled(availableEntry != null);
	}

	private void selectedSelectChanged(T selectedEntry) {
		final boolean isSelected = (selectedEntry != null);
		int selectIndex = isSelected ? selectedModel.indexOf(selectedEntry) : -1;
		// With allowEmptySelection false, Remove is enabled for a list of two entries and disabled
		// for a list of one.
		removeButton.setEnabled(isSelected && (allowEmptySelection || selectedModel.getSize() > 1));
		upButton.setEnabled(isSelected && selectIndex > 0);
		// Down needs a following element, so for three entries it is enabled at indexes 0 and 1
		// only.
		downButton.setEnabled(isSelected
				&& selectIndex < (selectedModel.getSize() - 1));
	}

	public List<T> getSelected() {
		// Builds a new list, so the returned list does not follow later moves in the dialog.
		final List<T> selected = new ArrayList<T>();
		final Enumeration<T> e = selectedModel.elements();
		while (e.hasMoreElements()) {
			selected.add(e.nextElement());
		}
		return selected;
	}

}
