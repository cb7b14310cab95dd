/*
 * Top-level JFrame that takes its Ui either directly or from a parent component. A title given as
 * a bundle key is kept, so update() can read it again; update() then refreshes every updateable
 * component in the frame.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.ui.Ui;

import java.awt.Window;

import javax.swing.JFrame;

public class UiFrame extends JFrame implements UiWindow, UiUpdateable {

	private static final long serialVersionUID = 1L;

	protected final Ui ui;

	/**
	 * Null for frames titled with a plain String.
	 */
	private UiBundle.Key title;

	public UiFrame(final Ui ui, final String title) {
		super(title);
		this.ui = ui;
	}

	public UiFrame(final Ui ui, final UiBundle.Key title) {
		this(ui, ui.getString(title));
		this.title = title;
	}

	public UiFrame(final UiComponent parent, final String title) {
		super(title);
		this.ui = parent.getUi();
	}

	public UiFrame(final UiComponent parent, final UiBundle.Key title) {
		this(parent, parent.getUi().getString(title));
		this.title = title;
	}

	@Override
	public Ui getUi() {
		return ui;
	}

	@Override
	public Window getWindow() {
		// Components built under this frame report the frame itself from their getWindow().
		return this;
	}

	@Override
	public void update() {
		if (title != null)
			setTitle(ui.getString(title));
		UiContainer.updateAll(this);
	}

}
