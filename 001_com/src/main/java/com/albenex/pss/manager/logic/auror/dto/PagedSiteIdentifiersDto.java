package com.albenex.pss.manager.logic.auror.dto;

import java.util.List;

/**
 * Paginated list of site identifiers
 */
public class PagedSiteIdentifiersDto {
    /**
     * Token of the last item in this page
     */
    public String lastItemToken;
    /**
     * flag which indicates are there anymore results or not
     */
    public boolean hasNextPage;
    /**
     * Array of site identifiers
     */
    public List<SiteIdentifierDto> items;

    /**
     * No-argument constructor for deserialisation.
     */
    public PagedSiteIdentifiersDto() {
    }

    /**
     * The items list is stored as given, not copied.
     */
    public PagedSiteIdentifiersDto(String lastItemToken, boolean hasNextPage, List<SiteIdentifierDto> items) {
        this.lastItemToken = lastItemToken;
        this.hasNextPage = hasNextPage;
        this.items = items;
    }
}
