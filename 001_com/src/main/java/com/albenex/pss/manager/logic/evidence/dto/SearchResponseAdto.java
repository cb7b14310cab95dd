/*
 * One page of search results: VaultFileAdto entries and a hasMore flag.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import java.util.List;

public class SearchResponseAdto {
    public List<VaultFileAdto> files;
    public boolean hasMore;
}
