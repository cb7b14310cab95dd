/*
 * Request body giving a VmCa subject distinguished name and an expiry instant.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.time.Instant;

public class VmCaCreateAdto {

    public VmCertificateDistinguishedNameAdto subject;
    public Instant expiryDate;
}
