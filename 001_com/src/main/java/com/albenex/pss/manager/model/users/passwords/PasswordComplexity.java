/*
 * Holds one set of password rules as a stored entity and checks a candidate password against them.
 * validate runs its checks in a fixed order and returns a report for the first rule broken. It
 * uses fail to build the localized message, longestRun for repeated characters and matches for
 * comparison with stored hashes of the current and recent passwords. The two static factories
 * build preset rule sets. validate never reads the maximum change interval, failed-login count,
 * lock-out time, temporary password life, admin expiry flag or the alternate flag; they are only
 * held here.
 */
package com.albenex.pss.manager.model.users.passwords;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.PasswordStorage;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The rules that new passwords must follow, with the login lock-out and expiry settings that go
 * with them. There are two rows: the standard rules, always enabled, and the alternate rules for
 * users whose roles require them (used only when enabled). Password intervals are in days and the
 * lock-out time in minutes.
 */
@Entity
@Table(name = "password_complexity")
public class PasswordComplexity extends SerializableHibernateEntity {

	private static final long serialVersionUID = 1L;

	private boolean alternate;
	private boolean enabled;
	private int minLen;
	/**
	 * 0 means every considered character class is required; a larger value is capped at the number
	 * of considered classes.
	 */
	private int minTypes;
	private boolean considerLowers;
	private boolean considerUppers;
	private boolean considerDigits;
	private boolean considerSpecials;
	private boolean notUsername;
	/**
	 * 0 turns the repeated-character check off; otherwise it is the longest run of one character
	 * allowed.
	 */
	private int maxRepeatedChars;
	/**
	 * 0 turns the history check off; otherwise the current hash and this many recent hashes are
	 * compared.
	 */
	private int checkPreviousPasswords;
	/**
	 * In days; 0 allows a change at any time.
	 */
	private long minPasswordChangeInterval;
	private long maxPasswordChangeInterval;
	private int maxSequentialFailedLogins;
	private int loginAutolockTimeout;
	private long temporaryPasswordLife;
	private boolean disableAdminPasswordExpiry;

	public PasswordComplexity() {
	}

	/**
	 * The rules a new install starts with: the standard ones enabled, the alternate ones disabled,
	 * both asking for at least 8 characters that are not the user name.
	 */
	public static PasswordComplexity createDefault(boolean alternate) {
		// Every field not set here keeps its Java default: no character class is considered, so
		// any mix of characters passes. The repeat, history and change-age checks are off.
		PasswordComplexity c = new PasswordComplexity();
		c.alternate = alternate;
		c.enabled = !alternate;
		c.minLen = 8;
		c.notUsername = true;
		c.loginAutolockTimeout = 10;
		return c;
	}

	/**
	 * The rules for the first administrator's password, set before any rules are stored.
	 */
	public static PasswordComplexity initialUserPasswordPolicy() {
		// With minTypes left at 0, all three classes are required, so "Password1" passes and
		// "password1" is refused for lacking an uppercase letter.
		PasswordComplexity c = createDefault(false);
		c.considerLowers = true;
		c.considerUppers = true;
		c.considerDigits = true;
		return c;
	}

	/**
	 * Checks a new password for the user against these rules.
	 *
	 * @param username the name the password must not contain; the user's own name when null
	 * @param password the new password, or null when the user keeps his current one, which only a
	 *            forced change refuses
	 * @param skipMinPasswordAgeCheck true to allow a change however recent the last one (a forced
	 *            change or a new user)
	 */
	public PasswordValidationReport validate(PssUserOrGroup user, String username, char[] password,
			boolean skipMinPasswordAgeCheck, UiBundle.Accessor uiBundle) {
		// Handled before the enabled check, so even disabled rules refuse keeping the current
		// password on a forced change.
		if (password == null) {
			return skipMinPasswordAgeCheck
					? PasswordValidationReport.failure(uiBundle.getString(UiBundle.Key.PasswordComplexityReuseCurrent))
					: PasswordValidationReport.success();
		}
		// Disabled rules accept any non-null password without checking length or classes.
		if (!enabled) {
			return PasswordValidationReport.success();
		}
		// Counts chars, so a character outside the Basic Multilingual Plane counts as two.
		if (password.length < minLen) {
			return fail(uiBundle, UiBundle.Key.PasswordComplexityTooShort, minLen);
		}
		if (!skipMinPasswordAgeCheck && minPasswordChangeInterval > 0 && user != null) {
			Date last = user.getLastPasswordChangeDate();
			// Compares elapsed milliseconds, not calendar days: with an interval of 1 day, a
			// change 23 hours ago is refused. A user with no recorded change date skips the check.
			if (last != null && DateUtil.getNow().getTime() - last.getTime() < TimeUnit.DAYS.toMillis(minPasswordChangeInterval)) {
				return fail(uiBundle, UiBundle.Key.PasswordComplexityRecentlyChanged, minPasswordChangeInterval);
			}
		}
		// Each char falls into at most one class, tried in this order. Whitespace counts in none.
		// A letter with no case counts as special, since it is neither lower, upper, digit nor
		// whitespace.
		boolean lower = false, upper = false, digit = false, special = false;
		for (char ch : password) {
			if (Character.isLowerCase(ch)) {
				lower = true;
			} else if (Character.isUpperCase(ch)) {
				upper = true;
			} else if (Character.isDigit(ch)) {
				digit = true;
			} else if (!Character.isWhitespace(ch)) {
				special = true;
			}
		}
		int considered = (considerLowers ? 1 : 0) + (considerUppers ? 1 : 0) + (considerDigits ? 1 : 0)
				+ (considerSpecials ? 1 : 0);
		int present = (considerLowers && lower ? 1 : 0) + (considerUppers && upper ? 1 : 0)
				+ (considerDigits && digit ? 1 : 0) + (considerSpecials && special ? 1 : 0);
		// Example: lowers, uppers and digits considered (3) and minTypes 2. "abc12345" has 2
		// present and passes; with minTypes 0 it needs 3 and fails. With nothing considered the
		// requirement is 0 and this never fails.
		if (present < (minTypes > 0 ? Math.min(minTypes, considered) : considered)) {
			// The message names the first missing class in the order lower, upper, digit, special,
			// even when adding a different missing class would also satisfy minTypes.
			if (considerLowers && !lower) {
				return fail(uiBundle, UiBundle.Key.PasswordComplexityNeedsLowercase);
			}
			if (considerUppers && !upper) {
				return fail(uiBundle, UiBundle.Key.PasswordComplexityNeedsUppercase);
			}
			if (considerDigits && !digit) {
				return fail(uiBundle, UiBundle.Key.PasswordComplexityNeedsNumber);
			}
			if (considerSpecials && !special) {
				return fail(uiBundle, UiBundle.Key.PasswordComplexityNeedsSpecial);
			}
		}
		// An explicit username wins over the user's own. With neither, or an empty one, the check
		// is skipped.
		String name = username != null ? username : (user == null ? null : user.getUsername());
		if (notUsername && !StringUtil.isEmpty(name)
				&& new String(password).toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
			return fail(uiBundle, UiBundle.Key.PasswordComplexityContainsUsername);
		}
		// Example: maxRepeatedChars 2 refuses "xaaab", whose longest run is 3.
		if (maxRepeatedChars > 0 && longestRun(password) > maxRepeatedChars) {
			return fail(uiBundle, UiBundle.Key.PasswordComplexityRepeatingCharacters, maxRepeatedChars);
		}
		if (checkPreviousPasswords > 0 && user != null) {
			// Checked before the history so that reusing the current password gets its own
			// message.
			if (matches(password, user.getPasswordHash())) {
				return fail(uiBundle, UiBundle.Key.PasswordComplexityReuseCurrent);
			}
			for (String hash : user.getRecentPasswordHashes(checkPreviousPasswords)) {
				if (matches(password, hash)) {
					// The message quotes the configured count, not the position of the matching
					// hash.
					return fail(uiBundle, UiBundle.Key.PasswordComplexityReuseOld, checkPreviousPasswords);
				}
			}
		}
		return PasswordValidationReport.success();
	}

	private static PasswordValidationReport fail(UiBundle.Accessor uiBundle, UiBundle.Key key, Object... args) {
		// The arguments fill the placeholders of the localized message for the key.
		return PasswordValidationReport.failure(uiBundle.formatString(key, args));
	}

	private static boolean matches(char[] password, String hash) {
		// An empty or null hash never matches and is not passed to the verifier.
		return !StringUtil.isEmpty(hash) && PasswordStorage.verifyPassword(password, hash);
	}

	/**
	 * The length of the longest run of one repeated character.
	 */
	private static int longestRun(char[] password) {
		int longest = 0, run = 0;
		for (int i = 0; i < password.length; i++) {
			// The run restarts at 1 whenever a char differs from the previous one: "aabbb" gives
			// runs 1, 2, 1, 2, 3, so 3. An empty array returns 0.
			run = (i > 0 && password[i] == password[i - 1]) ? run + 1 : 1;
			longest = Math.max(longest, run);
		}
		return longest;
	}

	public boolean isAlternate() {
		return alternate;
	}

	public void setAlternate(boolean alternate) {
		this.alternate = alternate;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getMinLen() {
		return minLen;
	}

	public void setMinLen(int minLen) {
		this.minLen = minLen;
	}

	public int getMinTypes() {
		return minTypes;
	}

	public void setMinTypes(int minTypes) {
		this.minTypes = minTypes;
	}

	public boolean isConsiderLowers() {
		return considerLowers;
	}

	public void setConsiderLowers(boolean considerLowers) {
		this.considerLowers = considerLowers;
	}

	public boolean isConsiderUppers() {
		return considerUppers;
	}

	public void setConsiderUppers(boolean considerUppers) {
		this.considerUppers = considerUppers;
	}

	public boolean isConsiderDigits() {
		return considerDigits;
	}

	public void setConsiderDigits(boolean considerDigits) {
		this.considerDigits = considerDigits;
	}

	public boolean isConsiderSpecials() {
		return considerSpecials;
	}

	public void setConsiderSpecials(boolean considerSpecials) {
		this.considerSpecials = considerSpecials;
	}

	public boolean isNotUsername() {
		return notUsername;
	}

	public void setNotUsername(boolean notUsername) {
		this.notUsername = notUsername;
	}

	public int getMaxRepeatedChars() {
		return maxRepeatedChars;
	}

	public void setMaxRepeatedChars(int maxRepeatedChars) {
		this.maxRepeatedChars = maxRepeatedChars;
	}

	public int getCheckPreviousPasswords() {
		return checkPreviousPasswords;
	}

	public void setCheckPreviousPasswords(int checkPreviousPasswords) {
		this.checkPreviousPasswords = checkPreviousPasswords;
	}

	public long getMinPasswordChangeInterval() {
		return minPasswordChangeInterval;
	}

	public void setMinPasswordChangeInterval(long minPasswordChangeInterval) {
		this.minPasswordChangeInterval = minPasswordChangeInterval;
	}

	public long getMaxPasswordChangeInterval() {
		return maxPasswordChangeInterval;
	}

	public void setMaxPasswordChangeInterval(long maxPasswordChangeInterval) {
		this.maxPasswordChangeInterval = maxPasswordChangeInterval;
	}

	public int getMaxSequentialFailedLogins() {
		return maxSequentialFailedLogins;
	}

	public void setMaxSequentialFailedLogins(int maxSequentialFailedLogins) {
		this.maxSequentialFailedLogins = maxSequentialFailedLogins;
	}

	public int getLoginAutolockTimeout() {
		return loginAutolockTimeout;
	}

	public void setLoginAutolockTimeout(int loginAutolockTimeout) {
		this.loginAutolockTimeout = loginAutolockTimeout;
	}

	public long getTemporaryPasswordLife() {
		return temporaryPasswordLife;
	}

	public void setTemporaryPasswordLife(long temporaryPasswordLife) {
		this.temporaryPasswordLife = temporaryPasswordLife;
	}

	public boolean getDisableAdminPasswordExpiry() {
		return disableAdminPasswordExpiry;
	}

	public void setDisableAdminPasswordExpiry(boolean disableAdminPasswordExpiry) {
		this.disableAdminPasswordExpiry = disableAdminPasswordExpiry;
	}
}
