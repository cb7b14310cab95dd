/*
 * Request body holding a certificate signing request. Its purpose starts as FOOTAGE_SIGNING_CA
 * unless it is overwritten.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class VdsSiteCsrAdto {
	public String csr;
	public VdsSiteCsrPurpose purpose = VdsSiteCsrPurpose.FOOTAGE_SIGNING_CA;
}
