/*
 * Names a device's place at a transfer station by station and room; equals and hashCode both use
 * exactly these two fields, so equal locations hash alike in sets and maps.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.util.ObjectUtil;

/**
 * A device attached to a transfer station, named by station and room.
 */
public class TransferStationLocationAdto {
    public String station;
    public String room;

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here.
        if (!(obj instanceof TransferStationLocationAdto)) {
            return false;
        }
        TransferStationLocationAdto other = (TransferStationLocationAdto) obj;
        return ObjectUtil.areEqual(station, other.station) && ObjectUtil.areEqual(room, other.room);
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(station, room);
    }
}
