/*
 * JAXB binding for an alias element, holding each zoneAlias child as one ZoneAliasXml in document
 * order.
 */
package com.albenex.pss.manager.util.wintimezonexml.supplementalmetadata;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@XmlRootElement
@XmlType(propOrder = {})
public class AliasXml {

    @XmlElement(name = "zoneAlias")
    public List<ZoneAliasXml> zoneAlias;

}
