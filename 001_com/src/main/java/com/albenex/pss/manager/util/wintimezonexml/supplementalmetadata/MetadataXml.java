/*
 * JAXB binding for the metadata element, exposing its single alias child; child elements may
 * appear in any order.
 */
package com.albenex.pss.manager.util.wintimezonexml.supplementalmetadata;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {})
public class MetadataXml {

    @XmlElement(name = "alias")
    public AliasXml alias;

}
