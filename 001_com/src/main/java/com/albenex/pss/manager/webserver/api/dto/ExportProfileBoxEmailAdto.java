/*
 * Holds a single service account email field for the API, with no logic.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class ExportProfileBoxEmailAdto
{
    public String serviceAccountEmail;
}
