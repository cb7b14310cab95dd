/*
 * Request message with two child elements bound directly to the fields.
 */
package org.onvif.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.StreamSetup;

/**
 * propOrder puts StreamSetup before ProfileToken in the XML, an order that differs from the
 * alphabetical one; a null field is omitted from the output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"streamSetup", "profileToken"})
@XmlRootElement(name = "GetStreamUri")
public class GetStreamUri {
    @XmlElement(name = "StreamSetup")
    protected StreamSetup streamSetup;

    @XmlElement(name = "ProfileToken")
    protected String profileToken;
}
