package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.ui.Selectables;
import com.albenex.pss.util.StringUtil;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class VerboseComboBox<T> extends InputDialogPanel {

	/**
	 * {@link VerboseComboBox} represents the class of combo-box that:
	 * <ul>
	 * <li>has a label following it which is shown while an item is selected;</li>
	 * <li>optionally, has a list of bullet-points underneath that also provides additional
	 * information about the currently-selected item</li>
	 * <li>defaults to a blank area if no selection is made (currently-selected item is
	 * null)</li>
	 * </ul>
	 * <p>
	 * <b>Note:</b> {@link VerboseComboBox} is not a sub-class of {@link JComboBox}
	 * <p>
	 * To initialise:
	 * <ol>
	 * <li>Call mandatory constructor, whose first three parameters are passed on to the
	 * {@link InputDialogPanel} constructor</li>
	 * <li>Call {@link #addItem(String, String, Object, String...)} for each Item, specifying the lines underneath to
	 * show when the current item is the selected one</li>
	 * <li>Call mandatory {@link #allItemsAdded()} once all the items are added</li>
	 * </ol>
	 * <p>
	 * To use the {@link VerboseComboBox} once initialised:
	 * <ol>
	 * <li>Call {@link #addActionListener(ActionListener)} to register {@link ActionListener}s notified on each
	 * selection.</li>
	 * <li>Call {@link #getSelectedValue()} to get current selection or null if no selection</li>
	 * </ol>
	 */

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("rawtypes")
	private static final String BLANK_CARD_NAME = VerboseComboBox.class + ".blank-card";

	private String promptItem;

	private String infoHeader;

	private T selectedValue;

	private List<Item<T>> items;

	/**
	 * Remains null when no added value equals selectedValue; then the starting value is dropped.
	 */
	private Item<T> initialSelection;

	@SuppressWarnings("rawtypes")
	private JComboBox<Object> comboBox;

	@SuppressWarnings("rawtypes")
	private Selectables<Item<T>> selectionModel;

	private UiLabel infoHeaderLabel;

	private CardLayout cardLayout;

	private JPanel cardPanel;

	public VerboseComboBox(
			final UiDialog inputDialog,
			final String tabName,
			final String title,
			final String promptItem,
			final String infoHeader,
			final T selectedValue) {
		super(inputDialog, tabName, title);
		this.promptItem = promptItem;
		this.infoHeader = infoHeader;
		this.selectedValue = selectedValue;
		this.items = new ArrayList<>();
		this.cardLayout = new CardLayout();
		this.cardPanel = new JPanel(cardLayout);
		// The blank card is added first, so it shows before any selection.
		this.cardPanel.add(Box.createVerticalBox(), BLANK_CARD_NAME);
	}

	public void addItem(final String desc, final String name, final T value, final String... infoLines) {
		// Items must all be added before allItemsAdded(); only checked when assertions are
		// enabled.
		assert (selectionModel == null) : "addItem() called after allItemsAdded()?";
		final Item<T> described = new Item<>(desc, name, value);
		items.add(described);
		// value may not be null, because equals is called on it.
		if (value.equals(selectedValue))
			initialSelection = described;
		final Box box = Box.createVerticalBox();
		for (final String infoLine : infoLines)
			box.add(makeTextLabel(StringUtil.html("\u2022 " + infoLine, true, null)));
		// The item's name is the card key, so names must be unique per box or an earlier card's
		// lookup is lost.
		cardPanel.add(box, name);
	}

	public void allItemsAdded() {
		assert (selectionModel == null) : "allItemsAdded() called twice?";
		// A starting value not among the items is dropped, so getSelectedValue() gives null.
		if (initialSelection == null)
			selectedValue = null;
		selectionModel = new Selectables<>(promptItem, items, initialSelection);
		comboBox = new JComboBox<>(selectionModel);
		comboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Internal state is brought up to date before outside listeners run, so they see
				// the new selection.
				itemSelected();
				for (final ActionListener l : listenerList.getListeners(ActionListener.class))
					l.actionPerformed(e);
			}
		});
		addComponent(comboBox);
		addVerticalGap();
		infoHeaderLabel = addText(infoHeader);
		addComponent(cardPanel);
		// Shows the card for the starting selection before any event.
		itemSelected();
	}

	public void addActionListener(final ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		// Throws before allItemsAdded(), since the combo box is not yet built.
		comboBox.setEnabled(enabled);
	}

	public T getSelectedValue() {
		return selectedValue;
	}

	private void itemSelected() {
		final Item<T> selection = selectionModel.getSelection();
		selectedValue = selection == null ? null : selection.value;
		// The header is blanked with no selection, so an empty card shows no heading.
		infoHeaderLabel.setText(selection == null ? "" : infoHeader);
		cardLayout.show(cardPanel, (selection == null ? BLANK_CARD_NAME : selection.name));
	}

	private static class Item<T> {

		private final String desc;

		private final String name;

		private final T value;

		public Item(final String desc, final String name, final T value) {
			this.desc = desc;
			this.name = name;
			this.value = value;
		}

		@Override
		public String toString() {
			// The combo box shows the description text.
			return desc;
		}
	}

}
