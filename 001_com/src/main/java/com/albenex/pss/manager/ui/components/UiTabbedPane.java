/*
 * JTabbedPane that carries its parent's Ui and Window. It can label tabs with localised UiLabel
 * tab components, and it keeps those components' enabled state in step with their tabs.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.ui.Ui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JTabbedPane;

public class UiTabbedPane extends JTabbedPane implements UiComponent {

	private static final long serialVersionUID = 1L;
	
	protected final Ui ui;
	
	private final Window parentWindow;

	public UiTabbedPane(final UiComponent parent) {
		this.ui = parent.getUi();
		this.parentWindow = parent.getWindow();
	}

	@Override
	public Ui getUi() {
		return ui;
	}

	@Override
	public Window getWindow() {
		return parentWindow;
	}
	
	// Maintain consistency in enable/disable in both tab and tabComponent when setting the enabled/disabled-ness on one only
	@Override
	public void setEnabledAt(final int index, final boolean enabled) {
		super.setEnabledAt(index, enabled);
		final Component tabComponent = getTabComponentAt(index);
		if (tabComponent != null)
			getTabComponentAt(index).setEnabled(enabled);
	}
	
	public void addTab(final UiBundle.Key title, final Component component) {
		// Adds the tab with a null title, then replaces its header with a UiLabel built under this
		// pane.
		addTab((String) null, component);
		// getTabCount() - 1 is the index of the tab just appended; for example, it is 2 after a
		// third tab is added.
		setTabComponentAt(getTabCount() - 1, new UiLabel(this, title));
	}
}
