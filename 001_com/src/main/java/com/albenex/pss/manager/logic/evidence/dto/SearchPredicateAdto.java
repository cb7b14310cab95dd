/*
 * Abstract base for search predicates, carrying the SearchField each one targets.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public abstract class SearchPredicateAdto {
    public SearchField field;
}
