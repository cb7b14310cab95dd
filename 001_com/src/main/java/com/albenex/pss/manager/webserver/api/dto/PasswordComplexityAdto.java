/*
 * Pairs the primary and alternate password complexity settings, each converted by
 * PasswordComplexitySetAdto. Both arguments must be non-null, because that constructor calls
 * getters on them.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;

public class PasswordComplexityAdto {
    public PasswordComplexitySetAdto primaryPasswordComplexity;
    public PasswordComplexitySetAdto alternatePasswordComplexity;

    public PasswordComplexityAdto(PasswordComplexity primarySettings, PasswordComplexity alternateSettings) {
        this.primaryPasswordComplexity = new PasswordComplexitySetAdto(primarySettings);
        this.alternatePasswordComplexity = new PasswordComplexitySetAdto(alternateSettings);
    }
}
