/*
 * Builds the web view of a self-service profile through the static factory from. The factory
 * copies the id, the self-service flag, the address pattern and the order index.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.selfservice.SelfServiceProfile;

public class SelfServiceProfileAdto {
    public Long id;
    public boolean enabledForSelfService;
    public UserNameAdto group;
    public String addressPattern;
    public int orderIndex;

    public static SelfServiceProfileAdto from(SelfServiceProfile profile) {
        SelfServiceProfileAdto adto = new SelfServiceProfileAdto();
        adto.id = profile.getId();
        adto.enabledForSelfService = profile.isEnabledForSelfService();
        // The group is wrapped in a new UserNameAdto instead of being sent as the model object.
        adto.group = new UserNameAdto(profile.getGroup());
        adto.addressPattern = profile.getAddressPattern();
        adto.orderIndex = profile.getOrderIndex();
        return adto;
    }
}
