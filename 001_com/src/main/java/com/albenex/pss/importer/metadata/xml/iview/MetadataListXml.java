/*
 * JAXB mapping for the metadata element, collecting each pair child as a PairXml in document
 * order.
 */
package com.albenex.pss.importer.metadata.xml.iview;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "metadata")
public class MetadataListXml {

    @XmlElement(name = "pair")
    public List<PairXml> pairs;

}
