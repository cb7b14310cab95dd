/*
 * Bare JComponent that copies the Ui and Window from the UiComponent passed at construction and
 * returns them unchanged. It does no localisation of its own.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.ui.Ui;

import java.awt.Window;

import javax.swing.JComponent;

public class UiJComponent extends JComponent implements
		UiComponent {

	private static final long serialVersionUID = 1L;
	
	protected final Ui ui;

	private final Window parentWindow;

	public UiJComponent(final UiComponent parent) {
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
}
