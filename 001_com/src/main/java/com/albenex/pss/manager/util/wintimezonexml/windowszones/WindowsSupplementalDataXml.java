/*
 * Root JAXB binding for a supplementalData document with version and windowsZones children,
 * separate from SupplementalMetadataXml although both bind the same root name.
 */
package com.albenex.pss.manager.util.wintimezonexml.windowszones;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(name = "supplementalData")
@XmlType(propOrder = {})
public class WindowsSupplementalDataXml {

    @XmlElement(name = "version")
    public VersionXml version;

    @XmlElement(name = "windowsZones")
    public WindowsZonesXml windowsZones;

}
