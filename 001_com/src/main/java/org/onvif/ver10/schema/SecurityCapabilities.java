/*
 * Records eight security feature flags as primitive booleans and writes them in the order set by
 * propOrder, from TLS1.1 to RELToken. Each flag is set through its own setter, and JAXB reads the
 * fields directly.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SecurityCapabilities", propOrder = {"tls11", "tls12", "onboardKeyGeneration", "accessPolicyConfig", "x509Token", "samlToken", "kerberosToken", "relToken"})
public class SecurityCapabilities {
    // The element name contains a dot, which is legal in XML but not in Java, hence the explicit
    // name.
    @XmlElement(name = "TLS1.1")
    protected boolean tls11;

    @XmlElement(name = "TLS1.2")
    protected boolean tls12;

    @XmlElement(name = "OnboardKeyGeneration")
    protected boolean onboardKeyGeneration;

    @XmlElement(name = "AccessPolicyConfig")
    protected boolean accessPolicyConfig;

    // Mapped to "X.509Token"; the field name x509Token drops the dot and the capitals.
    @XmlElement(name = "X.509Token")
    protected boolean x509Token;

    @XmlElement(name = "SAMLToken")
    protected boolean samlToken;

    @XmlElement(name = "KerberosToken")
    protected boolean kerberosToken;

    @XmlElement(name = "RELToken")
    protected boolean relToken;

    // The setter's capitalisation does not need to match the field, because field access bypasses
    // setters.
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

    // Like the other flags, an unset value stays false, and JAXB still writes the element because
    // a primitive is never null.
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
