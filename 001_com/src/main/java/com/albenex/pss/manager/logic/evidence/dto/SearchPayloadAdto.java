/*
 * Search request: a filter, plus limit and offset to page through results.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class SearchPayloadAdto {
    public SearchFilterAdto filter;
    public int limit;
    public int offset;
}
