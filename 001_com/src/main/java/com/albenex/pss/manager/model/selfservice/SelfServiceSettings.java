/*
 * Value object for the self-service options, turned into JSON and back by the nested user type
 * when stored in the settings. defaultSettings builds the starting values, and equals and hashCode
 * compare a stored copy with an edited one field by field, with the three nested e-mails compared
 * through their own equals.
 */
package com.albenex.pss.manager.model.selfservice;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.Objects;

/**
 * Whether people may register themselves as users and reset their own passwords from the login
 * page, the texts of the login page links, how long the e-mailed links stay valid, and the
 * e-mails sent. Stored in the settings as JSON (null until set).
 */
public class SelfServiceSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	public boolean registrationEnabled;
	public String registerLabel;
	public String registerLinkText;
	public long registrationVerificationExpiryTimeMinutes;
	public String registrationTerms;

	public boolean passwordResetEnabled;
	public String passwordResetLabel;
	public String passwordResetLinkText;
	public long passwordResetVerificationExpiryTimeMinutes;

	public SelfServiceEmailConfig welcomeEmail;
	public SelfServiceEmailConfig alreadyRegisteredEmail;
	public SelfServiceEmailConfig passwordResetEmail;

	/**
	 * The class literal passed up tells the JSON mapping which type to read the stored text back
	 * into.
	 */
	public static class SelfServiceSettingsUserType extends JsonUserType<SelfServiceSettings> {
		public SelfServiceSettingsUserType() {
			super(SelfServiceSettings.class);
		}
	}

	/**
	 * The settings before an administrator changes them: both services off, links valid for an
	 * hour.
	 */
	public static SelfServiceSettings defaultSettings() {
		// Both enabled flags keep Java's default of false and registrationTerms stays null, which
		// is how these defaults leave both services off.
		SelfServiceSettings s = new SelfServiceSettings();
		s.registerLabel = "No account?";
		s.registerLinkText = "Register";
		s.registrationVerificationExpiryTimeMinutes = 60;
		s.passwordResetLabel = "Forgotten your password?";
		s.passwordResetLinkText = "Reset password";
		s.passwordResetVerificationExpiryTimeMinutes = 60;
		// Each template refers to systemName and url, so the values these FreeMarker texts are
		// rendered with need both names; all three e-mails are plain text.
		s.welcomeEmail = new SelfServiceEmailConfig("${systemName}: complete your registration",
				"Follow this link to complete your registration on ${systemName}: ${url}", false);
		s.alreadyRegisteredEmail = new SelfServiceEmailConfig("${systemName}: registration",
				"You already have an account on ${systemName}. To reset your password, follow this link: ${url}", false);
		s.passwordResetEmail = new SelfServiceEmailConfig("${systemName}: password reset",
				"Follow this link to reset your password on ${systemName}: ${url}", false);
		return s;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		SelfServiceSettings other = (SelfServiceSettings) o;
		// Every field takes part, so changing only an expiry time or the terms text still makes
		// two settings unequal.
		return registrationEnabled == other.registrationEnabled
				&& Objects.equals(registerLabel, other.registerLabel)
				&& Objects.equals(registerLinkText, other.registerLinkText)
				&& registrationVerificationExpiryTimeMinutes == other.registrationVerificationExpiryTimeMinutes
				&& Objects.equals(registrationTerms, other.registrationTerms)
				&& passwordResetEnabled == other.passwordResetEnabled
				&& Objects.equals(passwordResetLabel, other.passwordResetLabel)
				&& Objects.equals(passwordResetLinkText, other.passwordResetLinkText)
				&& passwordResetVerificationExpiryTimeMinutes == other.passwordResetVerificationExpiryTimeMinutes
				&& Objects.equals(welcomeEmail, other.welcomeEmail)
				&& Objects.equals(alreadyRegisteredEmail, other.alreadyRegisteredEmail)
				&& Objects.equals(passwordResetEmail, other.passwordResetEmail);
	}

	@Override
	public int hashCode() {
		// The two expiry times are left out of the hash; that stays consistent with equals, since
		// equal settings still hash alike, and only means settings that differ just in expiry
		// share a hash.
		return Objects.hash(registrationEnabled, registerLabel, registerLinkText, registrationTerms, passwordResetEnabled,
				passwordResetLabel, passwordResetLinkText, welcomeEmail, alreadyRegisteredEmail, passwordResetEmail);
	}
}
