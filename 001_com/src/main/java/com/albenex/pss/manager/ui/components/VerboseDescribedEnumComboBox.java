/*
 * Enum combo box whose item text comes from each constant's own description, so callers pass only
 * the constant and its info lines.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.util.Described;

public class VerboseDescribedEnumComboBox<E extends Enum<?> & Described> extends VerboseEnumComboBox<E> {

	private static final long serialVersionUID = 1L;

	public VerboseDescribedEnumComboBox(
			final UiDialog inputDialog,
			final String tabName,
			final String title,
			final String promptItem,
			final String infoHeader,
			final E selectedValue) {
		super(inputDialog, tabName, title, promptItem, infoHeader, selectedValue);
	}

	public void addItem(final E value, final String... infoLines) {
		// Delegates to VerboseEnumComboBox.addItem, which uses name() as the card name. Items must
		// be added before allItemsAdded() is called.
		super.addItem(value.getDescription(), value, infoLines);
	}
}
