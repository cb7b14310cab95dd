/*
 * Carries the doImport flag and a password string.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class CertificateImportRequestAdto {
	
	public boolean doImport;
	public String password;
	
}
