/*
 * Groups storage reservations by kind; only a GPS reservation exists.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class StorageReservationsAdto {

    public StorageReservationAdto gps;
}
