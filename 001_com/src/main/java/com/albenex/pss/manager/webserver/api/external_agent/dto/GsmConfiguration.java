package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.List;

/**
 * Mobile network settings sent to a device: the access points to use, and an eSIM provisioning
 * request when one is wanted (an empty one starts provisioning).
 */
public class GsmConfiguration {
    public List<ApnAdto> apn;
    /**
     * Left null, these settings request no eSIM provisioning.
     */
    public EsimProvisioningConfigAdto eSimProvisioning;
}
