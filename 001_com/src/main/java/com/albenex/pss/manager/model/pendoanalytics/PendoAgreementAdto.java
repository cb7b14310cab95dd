/*
 * Carries whether the agreement was accepted plus the admin and user agreement texts.
 */
package com.albenex.pss.manager.model.pendoanalytics;

public class PendoAgreementAdto {

    public boolean agreementAccepted;

    public String adminAgreement;
    public String userAgreement;

}
