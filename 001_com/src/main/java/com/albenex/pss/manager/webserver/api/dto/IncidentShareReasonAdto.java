/*
 * Holds the custom field values given as reasons when users are added to an incident's shares.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

public class IncidentShareReasonAdto {
    public List<CustomFieldAdto> fieldValues;
}
