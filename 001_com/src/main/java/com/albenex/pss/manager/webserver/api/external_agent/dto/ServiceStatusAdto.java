/*
 * Carries a single flag telling whether service is required.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class ServiceStatusAdto {

    public boolean serviceRequired;

}
