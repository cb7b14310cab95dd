/*
 * JAXB mapping for the audit element, collecting each Info child element as an AuditInfoXml.
 */
package com.albenex.pss.importer.metadata.xml.iview;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "audit")
public class AuditListXml {

    @XmlElement(name = "Info")
    public List<AuditInfoXml> infos;

}
