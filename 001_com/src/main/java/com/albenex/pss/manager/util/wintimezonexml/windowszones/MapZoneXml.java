/*
 * Binds the other, territory and type attributes of one mapZone element as plain strings.
 */
package com.albenex.pss.manager.util.wintimezonexml.windowszones;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {})
public class MapZoneXml {

    @XmlAttribute(name = "other")
    public String other;

    @XmlAttribute(name = "territory")
    public String territory;

    @XmlAttribute(name = "type")
    public String type;

    // Only type and other have getters; territory is read through its public field.
    public String getType() {
        return type;
    }

    public String getOther() {
        return other;
    }

}
