/*
 * Combines minimum partition space, a media-low percent-used value, overwrite flags and
 * reservations.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class StorageSettingsAdto {

    public Long partitionMinSpace;

    public Integer mediaLowPercentUsed;

    public StorageOverwriteSettingsAdto overwrite;

    public StorageReservationsAdto reservations;

}
