/*
 * JAXB binding for windowsZones, linking the root document to its mapTimezones list of zone
 * mappings.
 */
package com.albenex.pss.manager.util.wintimezonexml.windowszones;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {})
public class WindowsZonesXml {

    @XmlElement(name = "mapTimezones")
    public MapTimezonesXml mapTimezones;

}
