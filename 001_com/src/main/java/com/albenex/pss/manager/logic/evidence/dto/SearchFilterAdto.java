/*
 * Search filter with one And or Or operation and a list of predicates.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import java.util.ArrayList;
import java.util.List;

public class SearchFilterAdto {
    public SearchOperation operation;
    public List<SearchPredicateAdto> predicates;

    /**
     * Creates the list on the first call; a repeated predicate is appended again.
     */
    public void addPredicate(final SearchPredicateAdto predicate) {
        if (predicates == null) {
            predicates = new ArrayList<>();
        }
        predicates.add(predicate);
    }
}
