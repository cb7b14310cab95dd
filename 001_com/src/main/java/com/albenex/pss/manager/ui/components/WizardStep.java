/*
 * Base wizard page holding its display component, a fixed identifier and the identifiers of the
 * previous and next steps. The owning Wizard is attached afterwards through the package-private
 * setWizard, and getWizardModel and errorBox need it to be set first. The three step hooks are
 * overridable, with empty or true defaults. The validation helpers show an error dialog and return
 * false, so a subclass can return their result directly.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.ui.ErrorBox;
import com.albenex.pss.manager.ui.Ui;
import com.albenex.pss.util.StringUtil;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class WizardStep {

	protected final UiDialog wizardDialog;
	protected final Ui ui;

	private Wizard wizard;
	private Component targetPanel;
	private final String identifier;
	private String nextIdentifier;
	private String backIdentifier;
	private String title;
	private String subtitle;

	/**
	 * Starts with an empty JPanel and no back or next target.
	 */
	public WizardStep(UiDialog wizardDialog, String id) {
		this(wizardDialog, id, new JPanel(), null, null);
	}

	public WizardStep(UiDialog wizardDialog, String id,
			String backIdentifier,
			String nextIdentifier) {
		this(wizardDialog, id, new JPanel(), backIdentifier, nextIdentifier);
	}

	public WizardStep(UiDialog wizardDialog, String id, Component panel) {
		this(wizardDialog, id, panel, null, null);
	}

	public WizardStep(UiDialog wizardDialog, String id,
			Component panel,
			String backIdentifier,
			String nextIdentifier) {
		
		this.wizardDialog = wizardDialog;
		// wizardDialog must be non-null here, since getUi is called on it at once.
		this.ui = wizardDialog.getUi();
		this.identifier = id;
		this.targetPanel = panel;
		this.backIdentifier = backIdentifier;
		this.nextIdentifier = nextIdentifier;
	}

	public final Component getPanelComponent() {
		return targetPanel;
	}

	public final void setPanelComponent(Component panel) {
		this.targetPanel = panel;
	}

	public final String getIdentifier() {
		return identifier;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	UiDialog getWizardDialog() {
		return wizardDialog;
	}

	/**
	 * Until this is called, getWizard returns null.
	 */
	final void setWizard(Wizard w) {
		wizard = w;
	}

	public final Wizard getWizard() {
		return wizard;
	}

	/**
	 * Throws NullPointerException if no Wizard has been attached yet.
	 */
	public WizardModel getWizardModel() {
		return wizard.getModel();
	}

	public String getNextIdentifier() {
		return nextIdentifier;
	}

	public void setNextIdentifier(String identifier) {
		this.nextIdentifier = identifier;
	}

	public String getBackIdentifier() {
		return backIdentifier;
	}

	public void setBackIdentifier(String identifier) {
		this.backIdentifier = identifier;
	}

	public void aboutToDisplayStep() {}

	public void displayingStep() {}

	public boolean aboutToLeaveStep() {
		return true;
	}

	/**
	 * Always returns false so callers can write return errorBox(...) in a boolean check.
	 */
	protected boolean errorBox(String msg) {
		ErrorBox.show(getWizard().getDialog(), msg);
		return false;
	}

	protected String trimToNull(JTextField field) {
		return StringUtil.trimToNull(field.getText());
	}

	protected boolean validateTextField(
			String name,
			JTextField field,
			boolean allowNull) {
		// Fails only when the trimmed text yields null and allowNull is false; for name "host" the
		// message reads "Please enter the host".
		if ((trimToNull(field) == null) && !allowNull) {
			return errorBox("Please enter the " + name);
		}
		return true;
	}
}
