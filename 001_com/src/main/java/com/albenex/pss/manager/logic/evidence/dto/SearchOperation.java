/*
 * Operations a SearchFilterAdto can hold: And and Or.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public enum SearchOperation {
    And, Or,
}
