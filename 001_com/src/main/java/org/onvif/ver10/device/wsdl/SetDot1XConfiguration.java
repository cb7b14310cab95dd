/*
 * Binds the SetDot1XConfiguration request element. It carries one Dot1XConfiguration child, and
 * that field stays null when the child is absent.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.Dot1XConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"dot1XConfiguration"})
@XmlRootElement(name = "SetDot1XConfiguration")
public class SetDot1XConfiguration {
    @XmlElement(name = "Dot1XConfiguration")
    protected Dot1XConfiguration dot1XConfiguration;
}
