/*
 * Payload of a reassignConfigureResponse message; only Gson fills its fields, which default to
 * false and null when absent from the JSON.
 */
package com.albenex.pss.discovery.ssh.json;

import java.io.Serializable;

public class ReassignConfigurationResponse  implements Serializable {
    private static final long serialVersionUID = -2616245312811096804L;

    private boolean success;
    private DeviceFieldTripMetadata fieldTripMetadata;


    @SuppressWarnings("unused") // for Gson
    protected ReassignConfigurationResponse() {}


    public boolean isSuccess() {
        return success;
    }

    public DeviceFieldTripMetadata getFieldTripMetadata() {
        return fieldTripMetadata;
    }
}
