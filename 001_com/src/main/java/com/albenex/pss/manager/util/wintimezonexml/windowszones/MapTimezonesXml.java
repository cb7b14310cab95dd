/*
 * JAXB binding for mapTimezones, collecting each mapZone child into maps in document order, even
 * though the field name differs from the element name.
 */
package com.albenex.pss.manager.util.wintimezonexml.windowszones;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@XmlRootElement
@XmlType(propOrder = {})
public class MapTimezonesXml {

    @XmlElement(name = "mapZone")
    public List<MapZoneXml> maps;

}
