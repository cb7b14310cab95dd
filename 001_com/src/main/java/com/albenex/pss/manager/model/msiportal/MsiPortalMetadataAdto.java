/*
 * Pairs one portal instance record with its Pendo configuration; the constructor stores both
 * references as given, nulls included.
 */
package com.albenex.pss.manager.model.msiportal;

public class MsiPortalMetadataAdto {

    public MsiPortalInfoAdto portalInfo;
    public PendoConfigAdto pendoConfig;

    public MsiPortalMetadataAdto(MsiPortalInfoAdto info, PendoConfigAdto config) {
        this.portalInfo = info;
        this.pendoConfig = config;
    }
}
