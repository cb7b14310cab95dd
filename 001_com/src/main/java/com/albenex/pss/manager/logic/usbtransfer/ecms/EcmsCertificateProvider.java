/*
 * Source of base64 certificate material for the ECMS settings; both methods report failure through
 * EcmsConfigGenerationException.
 */
package com.albenex.pss.manager.logic.usbtransfer.ecms;

public interface EcmsCertificateProvider {

  String getBase64EncodedRootCertificate() throws EcmsConfigGenerationException;

  String getBase64EncodedClientCertificate(String password) throws EcmsConfigGenerationException;
}
