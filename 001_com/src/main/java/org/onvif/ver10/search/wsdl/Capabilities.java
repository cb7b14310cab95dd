/*
 * Carries two boolean capability flags as XML attributes rather than child elements. Both are
 * primitives, so each is always written, and each defaults to false when the attribute is absent
 * or never set.
 */
package org.onvif.ver10.search.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capabilities")
public class Capabilities {
    @XmlAttribute(name = "MetadataSearch")
    protected boolean metadataSearch;

    @XmlAttribute(name = "GeneralStartEvents")
    protected boolean generalStartEvents;

    public void setMetadataSearch(boolean value) {
        this.metadataSearch = value;
    }

    public void setGeneralStartEvents(boolean value) {
        this.generalStartEvents = value;
    }
}
