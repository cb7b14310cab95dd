/*
 * UiPanel that also keeps a typed reference to the UiFrame it was created for, so subclasses can
 * use the frame without casting getWindow().
 */
package com.albenex.pss.manager.ui.components;

import java.awt.LayoutManager;

public class UiFramePanel extends UiPanel {

	private static final long serialVersionUID = 1L;

	protected final UiFrame parentFrame;

	public UiFramePanel(final UiFrame parentFrame) {
		super(parentFrame);
		this.parentFrame = parentFrame;
	}

	public UiFramePanel(final UiFrame parentFrame, final LayoutManager layout) {
		super(parentFrame, layout);
		this.parentFrame = parentFrame;
	}

}
