/*
 * Presence section of a device report: login, duty and device presence states, a location-policy
 * flag, the client type, and officer email, unit and vehicle identifiers.
 */
package com.albenex.pss.manager.logic.ccaware.model.event;

import com.albenex.pss.manager.logic.evidence.dto.Device;

public class AwarePresenceEventAdto {
    public boolean locationPolicy;
    public UserPresenceType userPresence;
    public UserStatus userStatus;
    public DevicePresenceType devicePresence;
    public Device.DeviceType clientId;
    public String officerEmail;
    public String unitId;
    public String vehicleId;
}
