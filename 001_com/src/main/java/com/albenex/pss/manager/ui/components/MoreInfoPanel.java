/*
 * Builds a BorderLayout panel with a clickable title label on top and a caller-supplied component
 * below it. Each click toggles the lower component's visibility and swaps the look-and-feel tree
 * icon on the title. Both public constructors wrap the title in a UiLabel and delegate to the
 * private one, and the panel starts collapsed.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.i18n.UiBundle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.UIManager;

/**
 * A title line that opens and closes the panel below it when clicked, for details that most users
 * do not need to see.
 */
public class MoreInfoPanel extends UiPanel {

	private static final long serialVersionUID = 1L;

	private final UiLabel titleLabel;
	private final Component bottom;

	public MoreInfoPanel(UiComponent parent, String title, Component bottom) {
		this(parent, new UiLabel(parent, title), bottom);
	}

	public MoreInfoPanel(UiComponent parent, UiBundle.MessageFormatArgs title, Component bottom) {
		this(parent, new UiLabel(parent, title), bottom);
	}

	private MoreInfoPanel(UiComponent parent, UiLabel titleLabel, Component bottom) {
		super(parent, new BorderLayout());
		this.titleLabel = titleLabel;
		this.bottom = bottom;

		// The padding and hand cursor mark the title as clickable.
		titleLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		titleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		titleLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Reads the lower component's current visibility, so a click still toggles
				// correctly after showBottom was called from outside.
				showBottom(!MoreInfoPanel.this.bottom.isVisible());
			}
		});

		add(titleLabel, BorderLayout.NORTH);
		add(bottom, BorderLayout.CENTER);
		showBottom(false);
	}

	public UiLabel getTitleLabel() {
		return titleLabel;
	}

	public void showBottom(boolean show) {
		bottom.setVisible(show);
		// Borrows the tree expand and collapse icons so the title looks like a tree node in the
		// current look and feel.
		titleLabel.setIcon(UIManager.getIcon(show ? "Tree.expandedIcon" : "Tree.collapsedIcon"));
		// Hiding or showing the centre changes the panel's preferred size, so the layout must be
		// redone.
		revalidate();
		repaint();
	}
}
