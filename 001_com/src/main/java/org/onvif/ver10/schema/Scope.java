/*
 * Pairs a ScopeDef enum value with a ScopeItem string; both are written in the order fixed by
 * propOrder.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Scope", propOrder = {"scopeDef", "scopeItem"})
public class Scope {
    // Marshals through ScopeDefinition's enum literals, so FIXED is written as "Fixed".
    @XmlElement(name = "ScopeDef")
    protected ScopeDefinition scopeDef;

    // Plain text with no format check here; a null value leaves the element out.
    @XmlElement(name = "ScopeItem")
    protected String scopeItem;

    // Setters are only a Java convenience, because field access means JAXB reads the fields
    // directly.
    public void setScopeDef(ScopeDefinition value) {
        this.scopeDef = value;
    }

    public void setScopeItem(String value) {
        this.scopeItem = value;
    }
}
