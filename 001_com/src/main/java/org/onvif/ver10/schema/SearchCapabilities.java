/*
 * Carries a search service address and a metadata-search flag, written in XAddr, MetadataSearch
 * order.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchCapabilities", propOrder = {"xAddr", "metadataSearch"})
public class SearchCapabilities {
    // The element name XAddr is set explicitly, so the field name xAddr never shows in XML.
    @XmlElement(name = "XAddr")
    protected String xAddr;

    // As a primitive, this is false when the element is absent and is written whenever the object
    // is marshalled.
    @XmlElement(name = "MetadataSearch")
    protected boolean metadataSearch;

    // The setter capitalises XAddr differently from the field, which is harmless because JAXB
    // binds the field.
    public void setXAddr(String value) {
        this.xAddr = value;
    }

    public void setMetadataSearch(boolean value) {
        this.metadataSearch = value;
    }
}
