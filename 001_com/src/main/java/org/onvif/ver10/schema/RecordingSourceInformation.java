/*
 * Describes a recording source with five strings, written in the order SourceId, Name, Location,
 * Description, Address.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordingSourceInformation", propOrder = {"sourceId", "name", "location", "description", "address"})
public class RecordingSourceInformation {
    // Every field is a String, so any one left null is omitted from the XML.
    @XmlElement(name = "SourceId")
    protected String sourceId;

    @XmlElement(name = "Name")
    protected String name;

    @XmlElement(name = "Location")
    protected String location;

    @XmlElement(name = "Description")
    protected String description;

    @XmlElement(name = "Address")
    protected String address;

    // Each setter keeps the exact value given, including null or empty strings, with no
    // validation.
    public void setSourceId(String value) {
        this.sourceId = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setLocation(String value) {
        this.location = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    // The address is a plain string, and nothing here checks its format.
    public String getAddress() {
        return address;
    }

    public void setAddress(String value) {
        this.address = value;
    }
}
