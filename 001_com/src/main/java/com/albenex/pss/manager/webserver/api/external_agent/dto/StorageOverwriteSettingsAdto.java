/*
 * Boxed overwrite flags for video and GPS, so either may be null.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class StorageOverwriteSettingsAdto {

    public Boolean video;

    public Boolean gps;
}
