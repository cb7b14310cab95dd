/*
 * Binds a root element whose repeated MediaAttributes children each become one entry of the list,
 * in document order; with no such children, the list may stay null.
 */
package org.onvif.ver10.search.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import org.onvif.ver10.schema.MediaAttributes;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"mediaAttributes"})
@XmlRootElement(name = "GetMediaAttributesResponse")
public class GetMediaAttributesResponse {
    @XmlElement(name = "MediaAttributes")
    protected List<MediaAttributes> mediaAttributes;
}
