/*
 * Bundles visitor, account and Pendo config for one user; the constructor creates empty visitor
 * and account objects, with the account's application preset, while config stays null until
 * assigned.
 */
package com.albenex.pss.manager.model.pendoanalytics;

import com.albenex.pss.manager.model.msiportal.PendoConfigAdto;

public class PendoUserMetadataAdto {

    public PendoVisitorMetadataAdto visitor;
    public PendoAccountMetadataAdto account;
    public PendoConfigAdto config; //Unrelated to visitor metadata, for initializing pendo snippet

    public PendoUserMetadataAdto() {
        this.visitor = new PendoVisitorMetadataAdto();
        this.account = new PendoAccountMetadataAdto();
    }
}
