/*
 * Carries the connection settings of a directory server as JAXB reads them from XML: a domain URL,
 * an authentication type, a principal and secret, a page size and a list of certificate entries.
 * Only getters exist, so the values come solely from unmarshalling.
 */
package com.albenex.pss.user.importer.tool.model.ad;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class LocalActiveDirectory {

    @XmlElement()
    private String domainUrl;

    @XmlElement()
    private String authenticationType;

    @XmlElement()
    private String principal;

    @XmlElement()
    private String secret;

    /**
     * A missing element leaves this primitive at 0.
     */
    @XmlElement()
    private int pageSize;

    @XmlElementWrapper(name = "certificates")
    @XmlElement(name = "certificate")
    private List<CertificateData> certificates;

    public String getDomainUrl() {
        return domainUrl;
    }

    public String getAuthenticationType() {
        return authenticationType;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getSecret() {
        return secret;
    }

    public int getPageSize() {
        return pageSize;
    }

    public List<CertificateData> getCertificates() {
        return certificates;
    }

}
