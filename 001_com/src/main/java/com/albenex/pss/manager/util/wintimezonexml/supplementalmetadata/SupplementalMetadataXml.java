/*
 * Root JAXB binding for a supplementalData document, reaching the zone aliases through metadata,
 * then alias, then zoneAlias.
 */
package com.albenex.pss.manager.util.wintimezonexml.supplementalmetadata;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(name = "supplementalData")
@XmlType(propOrder = {})
public class SupplementalMetadataXml {

    @XmlElement(name = "metadata")
    public MetadataXml metadata;

}
