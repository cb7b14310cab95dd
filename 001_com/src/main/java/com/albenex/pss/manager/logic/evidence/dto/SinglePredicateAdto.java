/*
 * Predicate that compares its field with a single value using one comparison operator.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class SinglePredicateAdto extends SearchPredicateAdto {
    public SearchSingleOperation operation;
    public Object value;
}
