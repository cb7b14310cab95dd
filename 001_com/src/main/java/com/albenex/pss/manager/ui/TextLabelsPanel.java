/*
 * Builds a GridBag panel of labels from multi-line text. Each newline-separated paragraph is
 * wrapped by StringUtil.asLines into one label per row in column 1. A paragraph marked with the
 * error prefix has the prefix stripped and, when an icon is given, gets the icon in column 0
 * spanning its rows. Struts separate paragraphs, and a glue cell takes the leftover space.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.util.StringUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel that shows text, one paragraph/line per label.
 * Can also (optionally) initialise the panel with an icon and choose the font
 * for the text labels.
 */
public class TextLabelsPanel extends JPanel {
	public static final String ERROR_PARAGRAPH_PREFIX = "ERROR: ";
	private static final long serialVersionUID = 1L;

	public TextLabelsPanel(String text) {
		this(text, null);
	}

	public TextLabelsPanel(String text, Icon warningIcon) {
		this(text, warningIcon, Integer.valueOf(Font.PLAIN), 6);
	}

	public TextLabelsPanel(String text, Icon warningIcon, Integer fontStyle, int paragraphSpacing) {
		super(new GridBagLayout());
		String[] paragraphs = text.split("\n");
		boolean[] errors = new boolean[paragraphs.length];
		String[][] lines = new String[paragraphs.length][];
		for (int i = 0; i < paragraphs.length; i++) {
			String paragraph = paragraphs[i];
			// Only a paragraph starting exactly with "ERROR: " counts as an error; the prefix is
			// removed before wrapping, so it is never displayed.
			errors[i] = paragraph.startsWith(ERROR_PARAGRAPH_PREFIX);
			if (errors[i]) {
				paragraph = paragraph.substring(ERROR_PARAGRAPH_PREFIX.length());
			}
			List<String> linesList = StringUtil.asLines(paragraph, 400F);
			int paragraphLineCount = linesList.size();
			lines[i] = linesList.toArray(new String[paragraphLineCount]);
		}
		int gridy = 0;
		Insets insets = new Insets(0, 0, 0, 0);
		Insets iconInsets = new Insets(0, 0, 0, 2);
		// For "A\nERROR: B", with each paragraph on one line, A takes row 0, a strut row 1, B row
		// 2 with the icon beside it, and the glue row 3.
		for (int i = 0; i < lines.length; i++) {
			String[] plines = lines[i];
			if (errors[i] && warningIcon != null) {
				add(new JLabel(warningIcon), new GridBagConstraints(0, gridy, 1, plines.length, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						iconInsets, 0, 0));
			}
			for (int j = 0; j < plines.length; j++) {
				JLabel label = new JLabel(plines[j]);
				if (fontStyle != null) {
					label.setFont(label.getFont().deriveFont(fontStyle));
				}
				add(label, new GridBagConstraints(1, gridy++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
			}
			// No strut follows the last paragraph, so the spacing appears only between paragraphs.
			if (i != paragraphs.length - 1) {
				add(Box.createVerticalStrut(paragraphSpacing), new GridBagConstraints(1, gridy++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						insets, 0, 0));
			}
		}
		// The glue in column 2 takes all spare width and height, keeping the labels packed at the
		// top left.
		add(Box.createGlue(), new GridBagConstraints(2, gridy, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Children are enabled or disabled too, so the labels grey out along with the panel.
		for (Component c : getComponents()) {
			c.setEnabled(enabled);
		}
		super.setEnabled(enabled);
	}
}
