/*
 * Pairs a device profile's id and name with a caller-supplied list of role summaries for API
 * output. The list reference is stored as given, not copied.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.DeviceProfile;

import java.util.List;

public class DeviceProfileSummaryAdto {

    public Long id;
    public String name;
    public List<PssRoleSummaryAdto> roles;


    public DeviceProfileSummaryAdto() {
    }
    
    public DeviceProfileSummaryAdto(DeviceProfile deviceProfile, List<PssRoleSummaryAdto> roles) {
        this.id = deviceProfile.getId();
        this.name = deviceProfile.getName();
        this.roles = roles;
    }
}
