/*
 * JPanel, optionally with a layout manager, that takes Ui and Window from the UiComponent it is
 * created under. It is not UiUpdateable itself, but UiContainer.updateAll still reaches its
 * children because it is a Container.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.ui.Ui;

import java.awt.LayoutManager;
import java.awt.Window;

import javax.swing.JPanel;

public class UiPanel extends JPanel implements UiComponent {

	private static final long serialVersionUID = 1L;

	protected final Ui ui;

	private final Window parentWindow;

	public UiPanel(final UiComponent parent) {
		this.parentWindow = parent.getWindow();
		this.ui = parent.getUi();
	}

	public UiPanel(final UiComponent parent, final LayoutManager layout) {
		super(layout);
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
