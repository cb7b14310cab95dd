/*
 * Binds the SetAccessPolicy request element. Its single PolicyFile child is carried as a
 * BinaryData object.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.BinaryData;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"policyFile"})
@XmlRootElement(name = "SetAccessPolicy")
public class SetAccessPolicy {
    @XmlElement(name = "PolicyFile")
    protected BinaryData policyFile;
}
