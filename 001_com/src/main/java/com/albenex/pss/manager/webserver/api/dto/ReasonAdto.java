/*
 * Carries the custom field values given as a reason.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

public class ReasonAdto
{
    public List<CustomFieldAdto> fieldValues;
}
