/*
 * Maps an extension element whose child elements, known or not, are kept in one untyped list.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DynamicDNSInformationExtension", propOrder = {"any"})
public class DynamicDNSInformationExtension {
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    // Creates the list on first call and returns that same live list, so additions are included
    // when the object is marshalled.
    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<>();
        }
        return any;
    }
}
