/*
 * Holds a view scope label and the list of metadata names to show.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

import java.util.List;

public class MetaDto {

    public String viewScope;
    public List<String> showMetadata;
}
