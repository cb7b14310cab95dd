/*
 * JAXB mapping for one audit entry, binding the Description, Time, Category and User child
 * elements to public string fields.
 */
package com.albenex.pss.importer.metadata.xml.iview;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AuditInfoXml {

    @XmlElement(name = "Description")
    public String description;

    @XmlElement(name = "Time")
    public String time;

    @XmlElement(name = "Category")
    public String category;

    @XmlElement(name = "User")
    public String user;

}
