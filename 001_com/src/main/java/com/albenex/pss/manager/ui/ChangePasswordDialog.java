/*
 * Changes a PSS user's password through a dialog that runs in one of two modes. With no old
 * credentials it asks for the current password; with supplied old credentials it states that the
 * password has expired and asks only for the new one. okay() checks that both entries match, hands
 * the new password to the complexity rules, and then sends the old and new credentials to the
 * server. A false reply still closes the dialog after a warning, while a RemoteException or
 * PssLoginException keeps it open.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.manager.model.users.passwords.PasswordValidationReport;
import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.UiFrame;

import java.rmi.RemoteException;
import java.util.Arrays;

import javax.swing.JPasswordField;

public class ChangePasswordDialog extends InputDialog
{
	private static final long serialVersionUID = 1L;
	/**
	 * Every password field starts with this text, so an untouched field can be told apart from a
	 * typed one.
	 */
	private static final String PASS_NOCHANGE = "NOCHANGE";
	private JPasswordField passwordOldField;
	private JPasswordField passwordField;
	private JPasswordField passwordConfirmField;
	private PssUserOrGroup user;
	private Credentials oldCredentials;
	private Credentials credentials;
	private boolean isForcedPasswordChange;
	private PasswordComplexity complexity;

	public ChangePasswordDialog(UiFrame owner, PssUserOrGroup user,
			PasswordComplexity complexity, Credentials oldCredentials,
			boolean isForcedPasswordChange) {
		super(owner, UiBundle.Key.ChangePasswordDialogTitle, null);
		this.user = user;
		this.complexity = complexity;
		this.oldCredentials = oldCredentials;
		this.isForcedPasswordChange = isForcedPasswordChange;
		initialise();
	}

	@Override
	protected void populateInputPanel(InputDialogPanel panel)
	{
		if (oldCredentials == null) {
			panel.addText(ui.formatString(UiBundle.Key.ChangePasswordIntro, user.getUsername()));
			passwordOldField = new JPasswordField(PASS_NOCHANGE, 20);
			panel.addInput(UiBundle.Key.CurrentPasswordLabel, passwordOldField);
		} else {
			panel.addText("Your password has expired.  Please change your password now.");
		}
		passwordField = new JPasswordField(PASS_NOCHANGE, 20);
		panel.addInput(UiBundle.Key.NewPasswordLabel, passwordField);
		passwordConfirmField = new JPasswordField(PASS_NOCHANGE, 20);
		panel.addInput(UiBundle.Key.ConfirmPasswordLabel, passwordConfirmField);
	}

	@Override
	protected void okay() {
		// A local copy, so a current password typed here is never stored in the field.
		Credentials oldCredentials = this.oldCredentials;
		if (oldCredentials == null) {
			oldCredentials = Credentials.forAppUser(user.getUsername(), passwordOldField.getPassword());
		}
		char[] newPassword = passwordField.getPassword();
		char[] passwordConfirm = passwordConfirmField.getPassword();
		// Compared before the sentinel is replaced, so leaving both fields untouched passes this
		// check and yields a null new password below.
		if (!Arrays.equals(newPassword, passwordConfirm)) {
			ErrorBox.show(this, UiBundle.Key.PasswordChangeNewPasswordError);
			return;
		}
		if (Arrays.equals(newPassword, PASS_NOCHANGE.toCharArray())) {
			newPassword = null;
		}
		PasswordValidationReport passwordValidationReport = complexity.validate(user,
				user.getUsername(), newPassword, isForcedPasswordChange, getUi().getBundle());
		if (!passwordValidationReport.isSuccessful()) {
			ErrorBox.show(this, passwordValidationReport.getErrorMessage());
			return;
		}
		// Set once validation passes, so getCredentials() returns null until then.
		credentials = Credentials.forAppUser(user.getUsername(), newPassword);
		try {
			// A false reply means the password was not saved permanently; the dialog still closes,
			// with the new credentials kept.
			if (!ui.getClient().changePssUserPassword(oldCredentials, credentials)) {
				ErrorBox.show(this, "The system was unable to permanently save your new password."
						+ "  Your new password will be only be valid for one hour."
						+ "  After this time, you will need to enter your old password again.");					
			}
			close(true);
		} catch (RemoteException | PssLoginException e) {
			error(e);
		}
	}
	
	public Credentials getCredentials() {
		return credentials;
	}
	
	public PssUserOrGroup getPssUser() {
		return user;
	}
}
