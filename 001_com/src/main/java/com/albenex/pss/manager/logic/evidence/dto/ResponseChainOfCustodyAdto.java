/*
 * Chain-of-custody result: artifact status, last verification time and a verified flag.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import java.util.Date;

public class ResponseChainOfCustodyAdto {
    public ArtifactStatus status;
    public Date lastVerified;
    public boolean verified;
}
