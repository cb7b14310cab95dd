/*
 * Collects the settings of every realm, auto-provisioning settings and the default passthrough
 * login values into one transfer object. Each realm is converted in full form and sorted by
 * authentication type.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.model.users.PssRole;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RealmsSettingsSettingsAdto
{
    /**
     * A null realmsSettings leaves realmSettings as its initial empty list and the message and
     * auto-provisioning settings null. initSettings is read in every case.
     */
    public RealmsSettingsSettingsAdto(RealmsSettings realmsSettings, InitSettings initSettings, Map<Long, PssRole> roles)
    {
        if (realmsSettings != null)
        {
            this.allRealmsHiddenMessage = realmsSettings.allRealmsHiddenMessage;
            // Stream.sorted is stable on this ordered stream. Realms with the same authType
            // therefore keep their stored order, and groups of different types follow the enum's
            // declaration order.
            this.realmSettings = realmsSettings.realmsSettings.stream().map(rs -> new RealmSettingsAdto(rs, roles, false)).sorted(Comparator.comparing(rs -> rs.authType)).collect(Collectors.toList());
            this.autoProvisioningSettings = new AutoProvisioningSettingsAdto(realmsSettings.autoProvisioningSettings);
        }

        // The defaults are final and come from the initial settings rather than from any realm.
        this.defaultPassthroughMatcher = initSettings.getPassthroughLoginMatcher();
        this.defaultPassthroughUsername = initSettings.getPassthroughLoginUsername();
    }

    public String allRealmsHiddenMessage;

    public List<RealmSettingsAdto> realmSettings = new ArrayList<>();

    public AutoProvisioningSettingsAdto autoProvisioningSettings;

    public final String defaultPassthroughMatcher;

    public final String defaultPassthroughUsername;
}
