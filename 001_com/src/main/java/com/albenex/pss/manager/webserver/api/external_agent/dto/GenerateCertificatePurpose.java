package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * What a certificate that a device is asked to generate a key for will be used for. Lowercase
 * names are sent as they are.
 */
public enum GenerateCertificatePurpose {
    signing,
    /**
     * Renaming a constant changes the purpose string that a device receives.
     */
    client
}
