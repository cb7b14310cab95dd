package com.albenex.pss.discovery.ssh.json;

import java.io.Serializable;

/**
 * Payload of the reassignStatus message, the device's answer to reassignRequestStatus. The dock
 * hands it to JsonHandler as it comes and reads none of its fields.
 */
public class ReassignStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Only Gson creates it. With no fields declared, every property of the payload is dropped.
     */
    @SuppressWarnings("unused") // for Gson
    protected ReassignStatus() {}
}
