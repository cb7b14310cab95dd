/*
 * Holds one storage reservation size as a nullable Long.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class StorageReservationAdto {

    public Long size;
}
