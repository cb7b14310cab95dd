/*
 * Wraps a modal UiDialog whose CardLayout panel holds one card per added step, keyed by the step's
 * identifier, above a row of buttons. setCurrentStep alone switches cards and resets the buttons;
 * back, next and the caller use it. next asks the step, then each listener, before moving on or
 * finishing. close records the result, disposes the dialog and notifies listeners, and show
 * returns that result once the modal dialog is hidden.
 */
package com.albenex.pss.manager.ui.components;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.WindowConstants;

/**
 * A modal dialog that shows one step at a time, with Back, Next (Finish on the last step) and
 * Cancel buttons. Steps name the steps reached by Back and Next; a Next identifier of null or
 * {@link #FINISH} finishes the wizard.
 */
public class Wizard {

	public static final String FINISH = "WIZARD_FINISH";

	public enum WizardResult {
		FINISHED,
		CANCELLED
	}

	public interface WizardListener {
		/** Returning false keeps the wizard on the step. */
		boolean aboutToLeaveStep(WizardStep step);

		void wizardClosed(WizardResult result);
	}

	private final UiDialog dialog;
	private final WizardModel model = new WizardModel();
	private final List<WizardListener> listeners = new ArrayList<>();
	private final CardLayout cardLayout = new CardLayout();
	private final JPanel cardPanel = new JPanel(cardLayout);
	private final JButton backButton = new JButton("< Back");
	private final JButton nextButton = new JButton("Next >");
	private final JButton cancelButton = new JButton("Cancel");
	/**
	 * Stays CANCELLED unless next finishes on the last step, so any other way of closing reports
	 * cancellation.
	 */
	private WizardResult result = WizardResult.CANCELLED;

	public Wizard(UiFrame owner, String title) {
		dialog = new UiDialog(owner, title, true);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window is ignored while Cancel is disabled, so a step that disables
				// Cancel also blocks the window's close button.
				if (cancelButton.isEnabled()) {
					close(WizardResult.CANCELLED);
				}
			}
		});

		backButton.addActionListener(e -> back());
		nextButton.addActionListener(e -> next());
		cancelButton.addActionListener(e -> close(WizardResult.CANCELLED));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttons.add(backButton);
		buttons.add(nextButton);
		buttons.add(cancelButton);
		JPanel south = new JPanel(new BorderLayout());
		south.add(new JSeparator(), BorderLayout.NORTH);
		south.add(buttons, BorderLayout.CENTER);
		south.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 5));

		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(cardPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(south, BorderLayout.SOUTH);
	}

	public UiDialog getDialog() {
		return dialog;
	}

	public WizardModel getModel() {
		return model;
	}

	public WizardStep addStep(WizardStep step) {
		step.setWizard(this);
		model.registerStep(step);
		// The identifier is the card name, so it must match the Back and Next identifiers other
		// steps return.
		cardPanel.add(step.getPanelComponent(), step.getIdentifier());
		return step;
	}

	public void addListener(WizardListener listener) {
		listeners.add(listener);
	}

	public void setCurrentStep(String identifier) {
		WizardStep step = model.getStep(identifier);
		if (step == null) {
			// Steps must be added before they can be shown.
			throw new IllegalArgumentException("No wizard step " + identifier);
		}
		// aboutToDisplayStep runs before the card is shown and displayingStep after the buttons
		// are reset. A step can therefore change button states in displayingStep and keep them.
		step.aboutToDisplayStep();
		model.setCurrentStep(step);
		cardLayout.show(cardPanel, identifier);
		backButton.setEnabled(step.getBackIdentifier() != null);
		// Re-enables Next and Cancel on every step change, undoing any disabling left by the
		// previous step.
		nextButton.setEnabled(true);
		nextButton.setText(isLastStep(step) ? "Finish" : "Next >");
		cancelButton.setEnabled(true);
		step.displayingStep();
	}

	/**
	 * Shows the dialog and waits until the wizard is finished or cancelled.
	 */
	public WizardResult show() {
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		// Blocks until close hides the modal dialog. Call setCurrentStep first so the buttons
		// match a step.
		dialog.setVisible(true);
		return result;
	}

	public void setCancelButtonEnabled(boolean enabled) {
		cancelButton.setEnabled(enabled);
	}

	public void setBackButtonEnabled(boolean enabled) {
		backButton.setEnabled(enabled);
	}

	public void setNextFinishButtonEnabled(boolean enabled) {
		nextButton.setEnabled(enabled);
	}

	public void setCursor(Cursor cursor) {
		dialog.setCursor(cursor);
	}

	private static boolean isLastStep(WizardStep step) {
		return step.getNextIdentifier() == null || FINISH.equals(step.getNextIdentifier());
	}

	private void back() {
		WizardStep step = model.getCurrentStep();
		if (step != null && step.getBackIdentifier() != null) {
			setCurrentStep(step.getBackIdentifier());
		}
	}

	private void next() {
		WizardStep step = model.getCurrentStep();
		// The step can veto first; listeners are asked in the order added, and the first false
		// keeps the wizard on the step.
		if (step == null || !step.aboutToLeaveStep()) {
			return;
		}
		for (WizardListener listener : listeners) {
			if (!listener.aboutToLeaveStep(step)) {
				return;
			}
		}
		if (isLastStep(step)) {
			close(WizardResult.FINISHED);
		} else {
			setCurrentStep(step.getNextIdentifier());
		}
	}

	private void close(WizardResult closeResult) {
		// Set before hiding the dialog, because hiding it lets show return and read the result.
		result = closeResult;
		dialog.setVisible(false);
		dialog.dispose();
		// Listeners are told only after the dialog is hidden and disposed.
		for (WizardListener listener : listeners) {
			listener.wizardClosed(closeResult);
		}
	}
}
