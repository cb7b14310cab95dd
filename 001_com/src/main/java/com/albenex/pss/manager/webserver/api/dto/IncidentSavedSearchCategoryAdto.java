package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

/**
 * A category of saved searches with its searches in list order.
 */
public class IncidentSavedSearchCategoryAdto {
    /**
     * Only a name and the list; a category carries no id of its own.
     */
    public String name;
    public List<IncidentSavedSearchAdto> searches;
}
