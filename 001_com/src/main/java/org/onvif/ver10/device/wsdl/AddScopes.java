/*
 * Request wrapper of Device.addScopes, holding the scope strings that method sends.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"scopeItem"})
@XmlRootElement(name = "AddScopes")
public class AddScopes {
    // Each string is written as one repeated ScopeItem element in list order; a null or empty list
    // writes none.
    @XmlElement(name = "ScopeItem")
    protected List<String> scopeItem;
}
