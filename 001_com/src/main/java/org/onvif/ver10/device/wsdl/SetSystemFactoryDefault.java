/*
 * Request body naming one factory default type in its FactoryDefault child; JAXB binds the field
 * directly, and an absent child leaves it null on unmarshal.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.FactoryDefaultType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"factoryDefault"})
@XmlRootElement(name = "SetSystemFactoryDefault")
public class SetSystemFactoryDefault {
    @XmlElement(name = "FactoryDefault")
    protected FactoryDefaultType factoryDefault;
}
