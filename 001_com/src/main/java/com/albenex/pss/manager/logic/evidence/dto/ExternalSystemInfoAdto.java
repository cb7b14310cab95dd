/*
 * A link into an external system and that system's name. The no-argument constructor leaves both
 * fields null, and the other constructor sets both.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class ExternalSystemInfoAdto {
    public String externalLink;
    public String externalSystemName;

    public ExternalSystemInfoAdto() {}

    public ExternalSystemInfoAdto(String externalLink, String externalSystemName) {
        this.externalLink = externalLink;
        this.externalSystemName = externalSystemName;
    }
}
