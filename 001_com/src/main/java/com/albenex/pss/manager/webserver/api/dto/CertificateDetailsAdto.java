/*
 * Pairs a client certificate's status with its SSL details.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class CertificateDetailsAdto {
	
	public ListenAddressConfigAdto.CertificateStatus clientCertificateStatus;
	public SSLDetailAdto clientCertificateDetails;

}
