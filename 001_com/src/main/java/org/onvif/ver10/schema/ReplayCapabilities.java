/*
 * Holds a single XAddr string, the only element in propOrder.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplayCapabilities", propOrder = {"xAddr"})
public class ReplayCapabilities {
    // Omitted from the XML while null, and setXAddr stores the value without checks.
    @XmlElement(name = "XAddr")
    protected String xAddr;

    public void setXAddr(String value) {
        this.xAddr = value;
    }
}
