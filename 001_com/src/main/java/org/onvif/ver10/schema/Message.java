/*
 * Represents a timestamped message for JAXB. Source and Data are each an ItemList of named items
 * written as child elements, while UtcTime and PropertyOperation travel as attributes.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Message", propOrder = {"source", "data"})
public class Message {
    // Optional attribute; when left null, it is simply not written.
    @XmlAttribute(name = "PropertyOperation")
    protected PropertyOperation propertyOperation;

    // Required, and @XmlSchemaType forces the calendar to be written as an xs:dateTime lexical
    // value, whatever fields of the XMLGregorianCalendar are set.
    @XmlAttribute(name = "UtcTime", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar utcTime;

    @XmlElement(name = "Source")
    protected ItemList source;

    @XmlElement(name = "Data")
    protected ItemList data;

    public void setPropertyOperation(PropertyOperation value) {
        this.propertyOperation = value;
    }

    public void setUtcTime(XMLGregorianCalendar value) {
        this.utcTime = value;
    }

    public void setSource(ItemList value) {
        this.source = value;
    }

    public void setData(ItemList value) {
        this.data = value;
    }
}
