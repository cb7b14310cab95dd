/*
 * An artifact's availability status together with its link.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class ArtifactLinkAdto {
    public ArtifactStatus status;
    public String link;
}
