/*
 * Binds the type and replacement attributes of one zoneAlias element as strings; an attribute
 * missing from the XML leaves its field null.
 */
package com.albenex.pss.manager.util.wintimezonexml.supplementalmetadata;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {})
public class ZoneAliasXml {

    @XmlAttribute(name = "type")
    public String type;

    @XmlAttribute(name = "replacement")
    public String replacement;

}
