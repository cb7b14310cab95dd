/*
 * JAXB mapping for one name/value pair; a field stays null when its element is absent.
 */
package com.albenex.pss.importer.metadata.xml.iview;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PairXml {

    @XmlElement
    public String name;

    @XmlElement
    public String value;

}
