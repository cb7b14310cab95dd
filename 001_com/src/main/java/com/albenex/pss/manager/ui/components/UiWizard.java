/*
 * Base holder for a wizard tied to a UiFrame; it keeps that frame and its Ui for subclasses and is
 * not a Swing component itself.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.ui.Ui;

public class UiWizard {

	protected final UiFrame parentFrame;

	protected final Ui ui;

	public UiWizard(final UiFrame parentFrame) {
		this.parentFrame = parentFrame;
		this.ui = parentFrame.getUi();
	}

}
