/*
 * Builds a wizard page showing a title, a message, an optional extra component and, on the first
 * or last step only, an instruction line, all beside a side image. The result replaces the step's
 * panel component. Each instance takes a distinct identifier from a static counter. The
 * constructor chooses the instruction from the back and next identifiers before building the
 * layout.
 */
package com.albenex.pss.manager.ui.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class WizardCommentStep extends WizardStep {

	private static final String IDENTIFIER = WizardCommentStep.class
			.getSimpleName();
	/**
	 * Shared by every instance and bumped on each construction, so the first step is suffixed 0,
	 * the next 1, and so on.
	 */
	private static int INSTANCE_COUNT = 0;

	private static final String SIDE_PANEL_IMAGE = "wizard-intro.png";

	public WizardCommentStep(UiDialog wizardDialog, String title, String msg,
			Container extraContentPanel, String backStepIdentifier,
			String nextStepIdentifier) {

		// The identifier is built before the base constructor runs, giving for example
		// "WizardCommentStep.0".
		super(wizardDialog, createIdentifier());
		setBackIdentifier(backStepIdentifier);
		setNextIdentifier(nextStepIdentifier);
		String instruction = null;

		// Only the first and the last step show an instruction line
		if ((nextStepIdentifier == null)
				|| nextStepIdentifier.equals("WIZARD_FINISH")) {
			instruction = "To close this wizard, click Finish.";
		} else if (backStepIdentifier == null) {
			instruction = "To continue, click Next.";
		}

		init(title, msg, extraContentPanel, instruction);
	}

	private void init(String title, String msg, Container extraContentPanel,
			String instruction) {

		JLabel titleLabel = new JLabel(title);
		titleLabel.setBorder(new EmptyBorder(10, 0, 20, 0));
		titleLabel.setFont(titleLabel.getFont().deriveFont(18f));

		JLabel msgLabel = new JLabel(msg);
		msgLabel.setVerticalAlignment(SwingConstants.TOP);
		JPanel msgPanel = new JPanel(new BorderLayout());
		msgPanel.setOpaque(false);
		msgPanel.add(msgLabel, BorderLayout.NORTH);

		// The bottom margin on the message is only added when extra content sits below it.
		if (extraContentPanel != null) {
			msgLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));
			msgPanel.add(extraContentPanel, BorderLayout.CENTER);
		}

		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBackground(Color.white);
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.add(titleLabel, BorderLayout.NORTH);
		contentPanel.add(msgPanel, BorderLayout.CENTER);

		if (instruction != null) {
			JLabel continueLabel = new JLabel(instruction);
			continueLabel.setFont(continueLabel.getFont().deriveFont(Font.PLAIN));
			contentPanel.add(continueLabel, BorderLayout.SOUTH);
		}
		JPanel panel = new JPanel(new BorderLayout());

		// The image is looked up relative to the Wizard class, not this one.
		ImageIcon icon = new ImageIcon(Wizard.class
				.getResource(SIDE_PANEL_IMAGE));
		JLabel iconLabel = new JLabel(icon);

		panel.add(iconLabel, BorderLayout.WEST);
		panel.add(contentPanel, BorderLayout.CENTER);

		// Replaces the empty JPanel installed by the base constructor.
		setPanelComponent(panel);
	}

	private static String createIdentifier() {
		// Post-increment returns the current count, then raises it for the next instance.
		return IDENTIFIER + "." + INSTANCE_COUNT++;
	}
}
