/*
 * Binds the named SecurityCapabilities type as eight boolean attributes. They cover TLS versions,
 * on-board key generation, access-policy configuration and four token kinds. Each setter writes
 * one field, and JAXB emits that field as an attribute.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SecurityCapabilities")
public class SecurityCapabilities {
    /**
     * Some attribute names contain dots, such as TLS1.1 and X.509Token, so they cannot match the
     * Java field names. The XML names come only from these annotation strings.
     */
    @XmlAttribute(name = "TLS1.1")
    protected boolean tls11;

    @XmlAttribute(name = "TLS1.2")
    protected boolean tls12;

    @XmlAttribute(name = "OnboardKeyGeneration")
    protected boolean onboardKeyGeneration;

    @XmlAttribute(name = "AccessPolicyConfig")
    protected boolean accessPolicyConfig;

    @XmlAttribute(name = "X.509Token")
    protected boolean x509Token;

    @XmlAttribute(name = "SAMLToken")
    protected boolean samlToken;

    @XmlAttribute(name = "KerberosToken")
    protected boolean kerberosToken;

    @XmlAttribute(name = "RELToken")
    protected boolean relToken;

    /**
     * Setter names follow the attribute names, for example setTLS11 for TLS1.1. A flag that is
     * never set stays false and is still written.
     */
    public void setTLS11(boolean value) {
        this.tls11 = value;
    }

    public void setTLS12(boolean value) {
        this.tls12 = value;
    }

    public void setOnboardKeyGeneration(boolean value) {
        this.onboardKeyGeneration = value;
    }

    public void setAccessPolicyConfig(boolean value) {
        this.accessPolicyConfig = value;
    }

    public void setX509Token(boolean value) {
        this.x509Token = value;
    }

    public void setSAMLToken(boolean value) {
        this.samlToken = value;
    }

    public void setKerberosToken(boolean value) {
        this.kerberosToken = value;
    }

    public void setRELToken(boolean value) {
        this.relToken = value;
    }
}
