/*
 * Wraps a list of password rule strings; the constructor keeps the given list reference rather
 * than a copy.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

public class PasswordComplexityRulesAdto {
    public List<String> passwordComplexityRules;

    public PasswordComplexityRulesAdto(List<String> passwordComplexityRules) {
        this.passwordComplexityRules = passwordComplexityRules;
    }
}
