/*
 * Swing button that carries the Ui and Window of the UiComponent it is created under. When it is
 * built from a bundle key, it keeps the key, and update() looks the string up again through the Ui
 * so a language change relabels it. Buttons built from plain strings, icons or actions keep their
 * text as given.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.ui.Ui;

import java.awt.Window;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class UiButton extends JButton implements UiComponent, UiUpdateable {

	private static final long serialVersionUID = 1L;

	protected final Ui ui;

	private final Window parentWindow;

	/**
	 * Null unless the button was labelled from a bundle key; update() relabels only while it is
	 * set.
	 */
	private UiBundle.Key text;

	public UiButton(final UiComponent parent) {
		this.parentWindow = parent.getWindow();
		this.ui = parent.getUi();
	}

	public UiButton(final UiComponent parent, final Icon icon) {
		super(icon);
		this.parentWindow = parent.getWindow();
		this.ui = parent.getUi();
	}

	public UiButton(final UiComponent parent, final String text) {
		super(text);
		this.parentWindow = parent.getWindow();
		this.ui = parent.getUi();
	}

	public UiButton(final UiComponent parent, final UiBundle.Key text) {
		// Delegates to the String constructor with the looked-up text, then records the key so
		// later update() calls can resolve it again.
		this(parent, parent.getUi().getString(text));
		this.text = text;
	}

	public UiButton(final UiComponent parent, final Action a) {
		super(a);
		this.parentWindow = parent.getWindow();
		this.ui = parent.getUi();
	}

	public UiButton(final UiComponent parent, final String text, final Icon icon) {
		super(text, icon);
		this.parentWindow = parent.getWindow();
		this.ui = parent.getUi();
	}

	@Override
	public Ui getUi() {
		return ui;
	}

	@Override
	public Window getWindow() {
		return parentWindow;
	}

	@Override
	public void update() {
		if (text != null)
			setText(ui.getString(text));
	}

	public UiBundle.Key getTextKey() {
		return text;
	}

	/**
	 * Stores the key and resolves it at once through update(). Passing null clears the key, which
	 * leaves the current text as it is and stops later relabelling.
	 */
	public void setText(final UiBundle.Key text) {
		this.text = text;
		update();
	}

}
