/*
 * Flattens one PasswordComplexity into public fields by calling its getters once each in the
 * constructor. No validation or range checks are applied, so any value the model holds passes
 * through unchanged. The two default* fields are fixed values that sit alongside the configured
 * ones.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;

public class PasswordComplexitySetAdto {
    public long version;
    public int minLen;
    public int minTypes;
    /**
     * The require* fields are filled from the model's isConsider* getters, so their names differ
     * from the model's.
     */
    public boolean requireLowers;
    public boolean requireUppers;
    public boolean requireDigits;
    public boolean requireSpecials;
    public boolean isNotUsername;
    public boolean enabled;
    public boolean isAlternate;
    public int maxRepeatedChars;
    public int checkPreviousPasswords;
    public long minPasswordChangeInterval;
    public long maxPasswordChangeInterval;
    public int maxSequentialFailedLogins;
    public int loginAutolockTimeout;
    public long temporaryPasswordLife;
    public boolean disableAdminPasswordExpiry;

    /**
     * Always 10, whatever the settings say, and the constructor never overwrites them; they are
     * sent next to the configured maxSequentialFailedLogins and loginAutolockTimeout.
     */
    public int defaultMaxSequentialFailedLogins = 10;
    public int defaultLoginAutolockTimeout = 10;

    /**
     * settings must be non-null, since every field is read through a getter on it.
     */
    public PasswordComplexitySetAdto(PasswordComplexity settings) {
        this.version = settings.getVersion();
        this.minLen = settings.getMinLen();
        this.minTypes = settings.getMinTypes();
        this.requireLowers = settings.isConsiderLowers();
        this.requireUppers = settings.isConsiderUppers();
        this.requireDigits = settings.isConsiderDigits();
        this.requireSpecials = settings.isConsiderSpecials();
        this.isNotUsername = settings.isNotUsername();
        this.enabled = settings.isEnabled();
        this.isAlternate = settings.isAlternate();
        this.maxRepeatedChars = settings.getMaxRepeatedChars();
        this.checkPreviousPasswords = settings.getCheckPreviousPasswords();
        this.minPasswordChangeInterval = settings.getMinPasswordChangeInterval();
        this.maxPasswordChangeInterval = settings.getMaxPasswordChangeInterval();
        this.maxSequentialFailedLogins = settings.getMaxSequentialFailedLogins();
        this.loginAutolockTimeout = settings.getLoginAutolockTimeout();
        this.temporaryPasswordLife = settings.getTemporaryPasswordLife();
        this.disableAdminPasswordExpiry = settings.getDisableAdminPasswordExpiry();
    }
}
