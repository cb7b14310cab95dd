/*
 * Models a list of named items for JAXB. A SimpleItem pairs a Name with a string Value, both held
 * as attributes. An ElementItem pairs a Name with a single child element of any kind. Both kinds
 * repeat as sibling elements, and propOrder writes every SimpleItem before any ElementItem.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ItemList", propOrder = {"simpleItem", "elementItem"})
public class ItemList {
    @XmlElement(name = "SimpleItem")
    protected List<SimpleItem> simpleItem;

    @XmlElement(name = "ElementItem")
    protected List<ElementItem> elementItem;

    // Lazily creates the list, so reading through this getter yields an empty list rather than
    // null when no SimpleItem was present; additions made to the result are what JAXB marshals.
    public List<SimpleItem> getSimpleItem() {
        if (simpleItem == null) {
            simpleItem = new ArrayList<>();
        }
        return simpleItem;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"any"})
    public static class ElementItem {
        // Holds exactly one child element; under lax binding, a known element becomes its bound
        // object and any other element stays a DOM element.
        @XmlAnyElement(lax = true)
        protected Object any;

        // required = true marks the attribute as mandatory in the schema this binding describes;
        // unmarshalling without schema validation can still leave the field null.
        @XmlAttribute(name = "Name", required = true)
        protected String name;

        public void setAny(Object value) {
            this.any = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String value) {
            this.name = value;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class SimpleItem {
        @XmlAttribute(name = "Name", required = true)
        protected String name;

        @XmlAttribute(name = "Value", required = true)
        protected String value;

        public String getName() {
            return name;
        }

        public void setName(String value) {
            this.name = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
