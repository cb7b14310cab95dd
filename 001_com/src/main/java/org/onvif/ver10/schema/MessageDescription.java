/*
 * Describes a kind of message for JAXB, giving Source and Data as item list descriptions together
 * with an optional IsProperty attribute.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageDescription", propOrder = {"source", "data"})
public class MessageDescription {
    // A Boolean wrapper, unlike a primitive, lets the attribute be absent: null omits IsProperty
    // from the output entirely.
    @XmlAttribute(name = "IsProperty")
    protected Boolean isProperty;

    @XmlElement(name = "Source")
    protected ItemListDescription source;

    @XmlElement(name = "Data")
    protected ItemListDescription data;

    public void setIsProperty(Boolean value) {
        this.isProperty = value;
    }

    public void setSource(ItemListDescription value) {
        this.source = value;
    }

    public void setData(ItemListDescription value) {
        this.data = value;
    }
}
