/*
 * JLabel that carries its parent's Ui and Window and can be localised. When it is built from a
 * bundle key or format arguments, it keeps them. update() then formats the text through the Ui,
 * passes it through the overridable format() hook and sets the result. Labels built from plain
 * strings or icons are never relabelled.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.ui.Ui;

import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JLabel;

public class UiLabel extends JLabel implements UiComponent, UiUpdateable {

	private static final long serialVersionUID = 1L;

	protected final Ui ui;

	private final Window parentWindow;

	/**
	 * Format arguments for the localised text; null for labels given fixed text or icons.
	 */
	private UiBundle.MessageFormatArgs text;

	public UiLabel(final UiComponent parent) {
		this.parentWindow = parent.getWindow();
		this.ui = parent.getUi();
	}

	public UiLabel(final UiComponent parent, final String text) {
		super(text);
		this.parentWindow = parent.getWindow();
		this.ui = parent.getUi();
	}

	public UiLabel(final UiComponent parent, final UiBundle.MessageFormatArgs text) {
		// Chains to the bare constructor, so ui is set before update() uses it to produce the
		// first text.
		this(parent);
		this.text = text;
		update();
	}

	public UiLabel(final UiComponent parent, final UiBundle.Key text) {
		// A plain key becomes argument-less format arguments, so it follows the same update path.
		this(parent, text.noArgs());
	}

	public UiLabel(final UiComponent parent, final Icon image) {
		super(image);
		this.parentWindow = parent.getWindow();
		this.ui = parent.getUi();
	}

	public UiLabel(final UiComponent parent, final String text, final int horizontalAlignment) {
		super(text, horizontalAlignment);
		this.parentWindow = parent.getWindow();
		this.ui = parent.getUi();
	}

	public UiLabel(final UiComponent parent, final Icon image, final int horizontalAlignment) {
		super(image, horizontalAlignment);
		this.parentWindow = parent.getWindow();
		this.ui = parent.getUi();
	}

	public UiLabel(final UiComponent parent, final String text, final Icon icon, final int horizontalAlignment) {
		super(text, icon, horizontalAlignment);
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
			setText(format(ui.formatString(text)));
	}

	/**
	 * Hook applied to each newly formatted string before it is shown; the default returns it
	 * unchanged. update() runs inside the constructor, so an override is called before the
	 * subclass's own fields are initialised.
	 */
	protected String format(final String text) {
		return text;
	}

}
