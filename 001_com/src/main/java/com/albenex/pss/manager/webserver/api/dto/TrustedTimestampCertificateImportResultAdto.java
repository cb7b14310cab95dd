/*
 * Pairs an upload outcome, using the result type nested in CertificateImportResultAdto, with the
 * certificate it concerns. Both fields start null.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class TrustedTimestampCertificateImportResultAdto {
    public CertificateImportResultAdto.CertificateUploadResult result;
    public TrustedTimestampCertificateAdto certificate;
}
