/*
 * Carries the public server status: version, warning count, and days left on the next licence and
 * on software assurance.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class PublicServerStatusAdto
{
    /**
     * The fields are package-private and boxed, so any value may be null when a count is not
     * known.
     */
    String version;
    Integer warningCount;
    Long daysUntilNextLicenceExpires;
    Long daysUntilSoftwareAssuranceExpires;

    public PublicServerStatusAdto(String version, Integer warningCount, Long daysUntilNextLicenceExpires, Long daysUntilSoftwareAssuranceExpires)
    {
        this.version = version;
        this.warningCount = warningCount;
        this.daysUntilNextLicenceExpires = daysUntilNextLicenceExpires;
        this.daysUntilSoftwareAssuranceExpires = daysUntilSoftwareAssuranceExpires;
    }
}
