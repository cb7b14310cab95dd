/*
 * Binds the XOP Include element: a required href attribute, plus any child elements and extra
 * attributes, each kept as it arrives.
 */
package org.w3._2004._08.xop.include;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyAttribute;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Include", propOrder = {"any"})
@XmlRootElement(name = "Include")
public class Include {
    // Lax: a child whose element name the JAXB context knows becomes a bound object; any other
    // child stays a DOM element.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    @XmlAttribute(name = "href", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String href;

    // On unmarshal, attributes other than href land here, keyed by qualified name.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<>();

    // Creates the list on first call, so callers add to the live list that is returned.
    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<>();
        }
        return any;
    }
}
