/*
 * Exposes a component's Ui and host Window, which child components read from their parent when
 * they are constructed.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.ui.Ui;

import java.awt.Window;

public interface UiComponent {

	Ui getUi();

	Window getWindow();

}
