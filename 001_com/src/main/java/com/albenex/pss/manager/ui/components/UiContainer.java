/*
 * Plain AWT container that copies its parent's Ui and Window. Its static helper refreshes every
 * UiUpdateable component beneath a given container.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.ui.Ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.Queue;

public class UiContainer extends Container implements UiComponent {

	private static final long serialVersionUID = 1L;

	protected final Ui ui;

	private final Window parentWindow;

	public UiContainer(final UiComponent parent) {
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

	/**
	 * Walks breadth-first with a queue. Each UiUpdateable child is updated, and each child that is
	 * a Container is queued so its own children are visited next. The root itself is not updated,
	 * only its descendants, and the loop ends when the queue is empty.
	 */
	public static void updateAll(Container container) {
		final Queue<Container> containers = new ArrayDeque<>(128);
		do {
			for (final Component component : container.getComponents()) {
				if (component instanceof UiUpdateable)
					((UiUpdateable) component).update();
				if (component instanceof Container)
					containers.add((Container) component);
			}
		} while ((container = containers.poll()) != null);
	}

}
