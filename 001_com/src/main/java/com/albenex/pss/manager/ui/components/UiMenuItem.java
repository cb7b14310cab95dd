/*
 * JMenuItem labelled from a bundle key, with optional mnemonic and mnemonic-index properties read
 * from the bundle under the same key. The static applyMenuModifiers helper is shared with UiMenu.
 * It runs again on every update(), so mnemonics follow the current language.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.i18n.PropertyKey;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.ui.Ui;

import java.awt.Window;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class UiMenuItem extends JMenuItem implements UiComponent, UiUpdateable {

	/**
	 * Property suffixes looked up alongside a key's text; each constant's name is its suffix.
	 */
	public static enum Property implements PropertyKey {
		Mnemonic, MnemonicIndex;

		@Override
		public String getResourceKeySuffix() {
			return name();
		}
	}

	private static final long serialVersionUID = 1L;

	/**
	 * 0 is the code a JMenuItem reports from getMnemonic() when no mnemonic is set.
	 */
	private static final int UNSET_MNEMONIC = 0;

	private static final int UNSET_MNEMONIC_INDEX = -1;

	protected final Ui ui;

	private final Window parentWindow;

	private UiBundle.Key text;

	@SuppressWarnings("rawtypes")
	public UiMenuItem(final UiComponent parent, final UiBundle.Key text) {
		super(parent.getUi().getString(text));
		this.ui = parent.getUi();
		this.parentWindow = parent.getWindow();
		this.text = text;
		applyMenuModifiers(this, ui.getBundle(), text);
	}

	@Override
	public Ui getUi() {
		return ui;
	}

	@Override
	public Window getWindow() {
		return parentWindow;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void update() {
		setText(ui.getString(text));
		applyMenuModifiers(this, ui.getBundle(), text);
	}

	@SuppressWarnings("rawtypes")
	public static void applyMenuModifiers(
			final JMenuItem menu,
			final UiBundle.Accessor ui,
			final UiBundle.Key key) {
		int mnemonic = UNSET_MNEMONIC;
		int mnemonicIndex = UNSET_MNEMONIC_INDEX;
		final String mnemonicProperty = ui.getProperty(key, Property.Mnemonic);
		if (mnemonicProperty != null) {
			// The property must be a KeyStroke description such as "A". getKeyStroke returns null
			// for a string it cannot parse, and getKeyCode then throws NullPointerException.
			mnemonic = KeyStroke.getKeyStroke(mnemonicProperty).getKeyCode();
			// The index property is consulted only when a mnemonic property is present.
			final String mnemonicIndexProperty = ui.getProperty(key, Property.MnemonicIndex);
			if (mnemonicIndexProperty != null)
				mnemonicIndex = Integer.parseInt(mnemonicIndexProperty);
		}
		// Skips the call when there is no new mnemonic and none was set before. If an earlier
		// language set a mnemonic and the current one has none, it is reset to 0, which clears it.
		if ((mnemonic != UNSET_MNEMONIC) || (menu.getMnemonic() != UNSET_MNEMONIC)) {
			menu.setMnemonic(mnemonic);
			// Without an index property, Swing's default placement stays, which is the first
			// matching character of the text.
			if (mnemonicIndex != UNSET_MNEMONIC_INDEX)
				menu.setDisplayedMnemonicIndex(mnemonicIndex);
		}
	}

}
