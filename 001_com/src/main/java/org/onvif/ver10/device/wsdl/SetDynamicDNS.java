/*
 * Binds the SetDynamicDNS request element. It carries a DynamicDNSType, a Name string and a TTL
 * duration, marshalled as Type, Name, TTL in that order. Only the name has accessors here.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.Duration;

import org.onvif.ver10.schema.DynamicDNSType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"type", "name", "ttl"})
@XmlRootElement(name = "SetDynamicDNS")
public class SetDynamicDNS {
    @XmlElement(name = "Type")
    protected DynamicDNSType type;

    @XmlElement(name = "Name")
    protected String name;

    // javax.xml.datatype.Duration holds an xs:duration value; for example, PT1H is one hour.
    @XmlElement(name = "TTL")
    protected Duration ttl;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
