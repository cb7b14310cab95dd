/*
 * Describes the shape of an item list for JAXB. Each SimpleItemDescription gives an item's Name
 * and its XML schema Type as required attributes. The descriptions repeat as SimpleItemDescription
 * elements, gathered in one list that its getter creates lazily and returns live.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ItemListDescription", propOrder = {"simpleItemDescription"})
public class ItemListDescription {
    @XmlElement(name = "SimpleItemDescription")
    protected List<SimpleItemDescription> simpleItemDescription;

    public List<SimpleItemDescription> getSimpleItemDescription() {
        if (simpleItemDescription == null) {
            simpleItemDescription = new ArrayList<>();
        }
        return simpleItemDescription;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class SimpleItemDescription {
        @XmlAttribute(name = "Name", required = true)
        protected String name;

        /**
         * Type is a QName, so JAXB writes it as a prefixed name and resolves that prefix against
         * the namespace declarations in scope.
         */
        @XmlAttribute(name = "Type", required = true)
        protected QName type;

        public String getName() {
            return name;
        }

        public void setName(String value) {
            this.name = value;
        }

        public void setType(QName value) {
            this.type = value;
        }
    }
}
