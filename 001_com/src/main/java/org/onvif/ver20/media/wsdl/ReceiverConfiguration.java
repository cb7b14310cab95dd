/*
 * Extends the ReceiverConfiguration type from the ver10 schema package with a token attribute. The
 * superclass needs its fully qualified name because both classes share the same simple name.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverConfiguration")
public class ReceiverConfiguration extends org.onvif.ver10.schema.ReceiverConfiguration {

    /**
     * Adds an optional token attribute alongside the content inherited from the ver10 type. The
     * attribute is omitted while the field is null.
     */
    @XmlAttribute(name = "token")
    protected String token;

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }
}
