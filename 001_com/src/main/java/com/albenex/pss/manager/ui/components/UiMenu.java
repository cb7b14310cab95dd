/*
 * JMenu whose label always comes from a bundle key. On update() it reads the label and mnemonic
 * settings again, then refreshes every updateable item in its popup.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.ui.Ui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JMenu;

public class UiMenu extends JMenu implements UiComponent, UiUpdateable {

	private static final long serialVersionUID = 1L;

	protected final Ui ui;

	private final Window parentWindow;

	private UiBundle.Key text;

	@SuppressWarnings("rawtypes")
	public UiMenu(final UiComponent parent, final UiBundle.Key text) {
		super(parent.getUi().getString(text));
		this.ui = parent.getUi();
		this.parentWindow = parent.getWindow();
		this.text = text;
		// Reads the mnemonic settings for the same key through the helper in UiMenuItem, which
		// accepts this menu because JMenu is a JMenuItem.
		UiMenuItem.applyMenuModifiers(this, ui.getBundle(), text);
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
		UiMenuItem.applyMenuModifiers(this, ui.getBundle(), text);
		// Only direct menu components are visited; a nested UiMenu refreshes its own items when
		// its update() is called here.
		for (final Component c : getMenuComponents())
			if (c instanceof UiUpdateable)
				((UiUpdateable) c).update();
	}

}
