package com.albenex.pss.manager.ui.components;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The steps of a wizard by identifier, and the step on display.
 */
public class WizardModel {

	private final Map<String, WizardStep> steps = new LinkedHashMap<>();
	private WizardStep currentStep;

	void registerStep(WizardStep step) {
		steps.put(step.getIdentifier(), step);
	}

	public WizardStep getStep(String identifier) {
		return steps.get(identifier);
	}

	public WizardStep getCurrentStep() {
		return currentStep;
	}

	void setCurrentStep(WizardStep step) {
		currentStep = step;
	}
}
