/*
 * Payload of a reassignConfigure message, holding four values set once by the constructor; it has
 * no getters, so Gson reads and writes the fields directly.
 */
package com.albenex.pss.discovery.ssh.json;

import java.io.Serializable;

public class ReassignConfiguration implements Serializable {
    private static final long serialVersionUID = 4814248998583668375L;

    private int basestationId;
    private int deviceId;
    private int fieldTripId;
    private String basestationUuid;

    @SuppressWarnings("unused") // for Gson
    protected ReassignConfiguration() {}

    public ReassignConfiguration(int basestationId, int deviceId, int fieldTripId, String basestationUuid) {
        this.basestationId = basestationId;
        this.deviceId = deviceId;
        this.fieldTripId = fieldTripId;
        this.basestationUuid = basestationUuid;
    }
}
