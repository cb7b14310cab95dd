/*
 * Comparison operators for SinglePredicateAdto: equality, inequality and ordering.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public enum SearchSingleOperation {
    Eq, Neq, Gt, Lt, Ge, Le,
}
