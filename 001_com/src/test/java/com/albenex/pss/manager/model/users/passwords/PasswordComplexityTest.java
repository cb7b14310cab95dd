/*
 * Checks PasswordComplexity.validate for a stubbed user named alice, rule by rule: length and
 * character types, the username, repeated characters, a minimum change interval, reuse of the
 * current or recent passwords, keeping the current password, and disabled alternate rules. The
 * stubbed bundle returns each message key's own name, so a failed report's message is the key of
 * the rule that broke. Unit-test features are set before each test and cleared after it, so none
 * is left behind.
 */
package com.albenex.pss.manager.model.users.passwords;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.PasswordStorage;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PasswordComplexityTest {

    private UiBundle.Accessor bundle;
    private PssUserOrGroup alice;

    @BeforeEach
    void setUp() {
        bundle = mock(UiBundle.Accessor.class);
        // The message names the rule that failed
        when(bundle.formatString(any(UiBundle.Key.class), any(Object[].class))).thenAnswer(i -> i.getArgument(0).toString());
        // getString answers the same way, for messages without arguments.
        when(bundle.getString(any(UiBundle.Key.class))).thenAnswer(i -> i.getArgument(0).toString());
        alice = mock(PssUserOrGroup.class);
        when(alice.getUsername()).thenReturn("alice");
        // Any lookup of recent hashes returns an empty list unless a test stubs a particular
        // count.
        when(alice.getRecentPasswordHashes(any(Integer.class))).thenReturn(List.of());
        // No optional feature: hashes are made without the ONVIF part
        PssOptionalFeature.setUnitTestFeaturesConnect();
    }

    @AfterEach
    void tearDown() {
        PssOptionalFeature.clearUnitTestFeatures();
    }

    /**
     * Runs validate with null as the second argument and false as the fourth, turning a null
     * password into a null array. It returns null on success or the broken rule's message key.
     */
    private String check(PasswordComplexity rules, String password) {
        PasswordValidationReport report = rules.validate(alice, null, password == null ? null : password.toCharArray(), false, bundle);
        return report.isSuccessful() ? null : report.getErrorMessage();
    }

    @Test
    void aPasswordThatKeepsTheRulesPasses() {
        PasswordComplexity rules = PasswordComplexity.initialUserPasswordPolicy();
        // Tr1cky-Secret has upper and lower case, a digit and a special character, and passes the
        // initial policy.
        PasswordValidationReport report = rules.validate(alice, null, "Tr1cky-Secret".toCharArray(), true, bundle);
        assertTrue(report.isSuccessful());
        assertNull(report.getErrorMessage());
    }

    @Test
    void eachBrokenRuleIsReported() {
        PasswordComplexity rules = PasswordComplexity.initialUserPasswordPolicy();
        rules.setConsiderSpecials(true);
        // Allows at most two equal characters in a row, so Abccc1-de with three c's fails while
        // Abcc1-def with two passes.
        rules.setMaxRepeatedChars(2);
        // Each password breaks one rule and keeps the others, so the key names that rule. Ab1- is
        // too short, and xALICEx-1 holds the username in another case.
        assertEquals("PasswordComplexityTooShort", check(rules, "Ab1-"));
        assertEquals("PasswordComplexityNeedsLowercase", check(rules, "ABCDEFG1-"));
        assertEquals("PasswordComplexityNeedsUppercase", check(rules, "abcdefg1-"));
        assertEquals("PasswordComplexityNeedsNumber", check(rules, "Abcdefgh-"));
        assertEquals("PasswordComplexityNeedsSpecial", check(rules, "Abcdefgh1"));
        assertEquals("PasswordComplexityContainsUsername", check(rules, "xALICEx-1"));
        assertEquals("PasswordComplexityRepeatingCharacters", check(rules, "Abccc1-de"));
        assertNull(check(rules, "Abcc1-def"));
    }

    @Test
    void aMinimumNumberOfTypesLetsAConsideredTypeBeMissing() {
        PasswordComplexity rules = PasswordComplexity.initialUserPasswordPolicy();
        rules.setConsiderSpecials(true);
        // With three of the four types required, Abcdefgh1 passes without a special character.
        // Abcdefghi has only two types and is reported as needing a number.
        rules.setMinTypes(3);
        assertNull(check(rules, "Abcdefgh1"));
        assertEquals("PasswordComplexityNeedsNumber", check(rules, "Abcdefghi"));
    }

    @Test
    void aRecentChangeBlocksAnotherUnlessTheCheckIsSkipped() {
        PasswordComplexity rules = PasswordComplexity.createDefault(false);
        // An interval of 1 with a change stamped now makes any new password too recent, yet the
        // same call with the fourth argument true passes.
        rules.setMinPasswordChangeInterval(1);
        when(alice.getLastPasswordChangeDate()).thenReturn(new Date());
        assertEquals("PasswordComplexityRecentlyChanged", check(rules, "longenough"));
        assertTrue(rules.validate(alice, null, "longenough".toCharArray(), true, bundle).isSuccessful());
    }

    @Test
    void previousPasswordsMayNotBeReused() {
        PasswordComplexity rules = PasswordComplexity.createDefault(false);
        rules.setCheckPreviousPasswords(3);
        String current = PasswordStorage.createHash("current-pw".toCharArray(), PasswordStorage.HashingProcess.SCRYPT, 2);
        String old = PasswordStorage.createHash("older-pw-1".toCharArray(), PasswordStorage.HashingProcess.SCRYPT, 2);
        when(alice.getPasswordHash()).thenReturn(current);
        // Recent hashes come back only for a count of 3, matching setCheckPreviousPasswords; any
        // other count gets the empty list from setUp and the reuse-old check would pass.
        when(alice.getRecentPasswordHashes(3)).thenReturn(List.of(old));
        // The current and the recent password give separate keys, and a password matching neither
        // hash passes.
        assertEquals("PasswordComplexityReuseCurrent", check(rules, "current-pw"));
        assertEquals("PasswordComplexityReuseOld", check(rules, "older-pw-1"));
        assertNull(check(rules, "brand-new-pw"));
    }

    @Test
    void keepingTheCurrentPasswordIsRefusedOnlyWhenAChangeIsForced() {
        PasswordComplexity rules = PasswordComplexity.createDefault(false);
        // A null password with the second argument set is accepted when the fourth argument is
        // false and refused when it is true.
        assertTrue(rules.validate(alice, "alice", null, false, bundle).isSuccessful());
        assertFalse(rules.validate(alice, "alice", null, true, bundle).isSuccessful());
    }

    @Test
    void disabledAlternateRulesAcceptAnything() {
        // createDefault(true) gives disabled rules, so even the one-letter password "a" passes.
        PasswordComplexity alternate = PasswordComplexity.createDefault(true);
        assertFalse(alternate.isEnabled());
        assertNull(check(alternate, "a"));
    }
}
