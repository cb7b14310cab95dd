/*
 * Groups a file's antivirus status, chain-of-custody result and thumbnail link.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class ServicesAdto {
    public AntivirusStatusAdto antivirusScan;
    public ResponseChainOfCustodyAdto chainOfCustody;
    public ArtifactLinkAdto thumbnail;
}
