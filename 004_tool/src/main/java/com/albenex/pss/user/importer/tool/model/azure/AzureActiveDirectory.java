package com.albenex.pss.user.importer.tool.model.azure;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * JAXB binding for the Azure Active Directory settings: the application (client) id and secret used for the
 * client-credentials login, and the authority, e.g. https://login.microsoftonline.com/TENANT_ID/.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AzureActiveDirectory {

    @XmlElement()
    private String clientId;

    /**
     * Held as plain text, as read from the configuration.
     */
    @XmlElement()
    private String clientSecret;

    /**
     * Includes the tenant id and, as in the class example, ends with a slash.
     */
    @XmlElement()
    private String authority;

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getAuthority() {
        return authority;
    }
}
