/*
 * JAXB mapping for the checksum element, holding its type and value children as strings.
 */
package com.albenex.pss.importer.metadata.xml.iview;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "checksum")
public class ChecksumXml {

    @XmlElement
    public String type;

    @XmlElement
    public String value;

}
