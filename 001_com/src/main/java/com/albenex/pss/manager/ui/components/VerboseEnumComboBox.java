/*
 * VerboseComboBox specialised to enum values, using each constant's name() as the key of its
 * information card.
 */
package com.albenex.pss.manager.ui.components;

public class VerboseEnumComboBox<E extends Enum<?>> extends VerboseComboBox<E> {
	
	private static final long serialVersionUID = 1L;

	public VerboseEnumComboBox(
			final UiDialog inputDialog,
			final String tabName,
			final String title,
			final String promptItem,
			final String infoHeader,
			final E selectedValue) {
		super(inputDialog, tabName, title, promptItem, infoHeader, selectedValue);
	}

	public void addItem(final String desc, final E value, final String... infoLines) {
		// name() is unique within one enum, so each constant gets its own card in the CardLayout.
		super.addItem(desc, value.name(), value, infoLines);
	}

}
