/*
 * Describes the options offered when provisioning an eSIM: the available network profile names and
 * the default one. Instances are built through the of factory.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class ProvisionESimOptionsAdto {
    @Schema(description = "List of the names of all available Network profiles.")
    public List<WifiProfileNameAdto> networkProfiles;
    @Schema(description = "The name of the default Network profile.")
    public WifiProfileNameAdto defaultNetworkProfile;

    /**
     * Stores the given references as they are, without copying, null checks or checking that the
     * default appears in the list.
     */
    public static ProvisionESimOptionsAdto of(List<WifiProfileNameAdto> networkProfiles, WifiProfileNameAdto defaultNetworkProfile) {
        ProvisionESimOptionsAdto adto = new ProvisionESimOptionsAdto();
        adto.networkProfiles = networkProfiles;
        adto.defaultNetworkProfile = defaultNetworkProfile;

        return adto;
    }
}
