/*
 * Carries the licence text shown for agreement.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class LicenseAgreementAdto {
    public String licenseText;
}
