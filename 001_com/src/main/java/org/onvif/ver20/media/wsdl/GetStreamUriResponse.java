/*
 * Maps the GetStreamUriResponse root element onto a single string field through JAXB field access.
 * Accessors expose the field for reading and writing.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"uri"})
@XmlRootElement(name = "GetStreamUriResponse")
public class GetStreamUriResponse {
    // Receives the Uri child element's text unchanged, as a plain string.
    @XmlElement(name = "Uri")
    protected String uri;

    // Returns null when the response had no Uri element.
    public String getUri() {
        return uri;
    }

    public void setUri(String value) {
        this.uri = value;
    }
}
