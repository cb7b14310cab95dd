package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.model.AuditDeviceType;

import java.util.List;

/**
 * The status an external agent posts: the answers to earlier commands and the state of its
 * devices and docks. Field names are the agents' wire names.
 */
public class ExternalAgentStatusAdto {

    public String agentId;

    /** Increases with each status; the first need not be 1. */
    public int sequenceNumber;

    /** The sequence number of the previous status, or null (or 0) for a full, non-incremental one. */
    public Integer lastSequenceNumber;

    public List<ExternalAgentCommandResponseAdto> commandResponses;

    public List<ExternalAgentDeviceAdto> deviceStatuses;

    public List<ExternalAgentDockAdto> dockStatuses;

    /**
     * Older agents report the hardware revisions of some devices under their former prefix; this
     * brings them to the current names in place.
     */
    public void fixupLegacyHwRevs() {
        // Null statuses, hardware and firmware are skipped. The lists are changed in place, so the
        // caller sees the new names.
        if (deviceStatuses == null) {
            return;
        }
        for (ExternalAgentDeviceAdto device : deviceStatuses) {
            if (device == null) {
                continue;
            }
            if (device.hardware != null) {
                device.hardware.hardwareRevision = AuditDeviceType.upgradeHwRev(device.hardware.hardwareRevision);
            }
            if (device.firmware != null && device.firmware.upgradeExtraHwRevs != null) {
                // replaceAll writes into the agent's list, so it must be modifiable. An
                // unmodifiable list throws UnsupportedOperationException.
                device.firmware.upgradeExtraHwRevs.replaceAll(AuditDeviceType::upgradeHwRev);
            }
        }
    }
}
