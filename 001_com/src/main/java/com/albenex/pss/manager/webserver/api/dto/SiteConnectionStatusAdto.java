/*
 * Holds a site connection status string and an error message as plain public fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class SiteConnectionStatusAdto {
    public String status;
    public String error;
}
