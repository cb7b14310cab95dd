/*
 * JAXB root element GetCapabilities, a request that may name which capability categories to
 * return.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import org.onvif.ver10.schema.CapabilityCategory;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"categoryFilter"})
@XmlRootElement(name = "GetCapabilities")
public class GetCapabilities {
    // The Java name categoryFilter differs from the XML name Category, and each repeated Category
    // element adds one CapabilityCategory in document order.
    @XmlElement(name = "Category")
    protected List<CapabilityCategory> categoryFilter;
}
