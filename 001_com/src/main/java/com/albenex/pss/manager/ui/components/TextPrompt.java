/*
 * Overlays a label on a text component and shows it only while the component's document is empty.
 * The constructor copies the component's font (as italic), disabled text colour and insets. It
 * then registers for focus and document events, replaces the component's layout with BorderLayout
 * and adds itself as a child. Each event re-runs checkForPrompt.
 */
package com.albenex.pss.manager.ui.components;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Grey hint text shown inside a text field while the field is empty, e.g. "(all addresses)" for a
 * blank host. It attaches itself to the field when created.
 */
public class TextPrompt extends JLabel implements FocusListener, DocumentListener {

	private static final long serialVersionUID = 1L;

	private final JTextComponent component;

	public TextPrompt(String text, JTextComponent component) {
		super(text);
		this.component = component;

		setFont(component.getFont().deriveFont(Font.ITALIC));
		setForeground(component.getDisabledTextColor());
		// Matching the component's insets puts the hint where typed text would start.
		setBorder(new EmptyBorder(component.getInsets()));
		setHorizontalAlignment(JLabel.LEADING);

		component.addFocusListener(this);
		component.getDocument().addDocumentListener(this);
		// Replaces whatever layout the component had, so the label fills it.
		component.setLayout(new BorderLayout());
		component.add(this);
		// Sets the starting state, hiding the hint if the component already holds text.
		checkForPrompt();
	}

	private void checkForPrompt() {
		// Depends only on the document length, not on focus, so focus events give the same result
		// as document events.
		setVisible(component.getDocument().getLength() == 0);
	}

	@Override
	public void focusGained(FocusEvent e) {
		checkForPrompt();
	}

	@Override
	public void focusLost(FocusEvent e) {
		checkForPrompt();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		checkForPrompt();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		checkForPrompt();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
	}
}
