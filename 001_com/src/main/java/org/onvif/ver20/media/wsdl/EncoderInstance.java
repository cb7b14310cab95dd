/*
 * Maps the EncoderInstance schema type: an Encoding string paired with an integer Number, plus any
 * extra XML attributes kept in a map so they survive unmarshal and marshal.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "EncoderInstance",
    propOrder = {"encoding", "number"})
public class EncoderInstance {

    @XmlElement(name = "Encoding", required = true)
    protected String encoding;

    // Primitive int, so an absent Number element reads as 0 and cannot be told apart from an
    // explicit zero.
    @XmlElement(name = "Number")
    protected int number;

    // Collects attributes not declared by the schema type, keyed by qualified name;
    // getOtherAttributes returns this live map, so callers add entries to it directly.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String value) {
        this.encoding = value;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int value) {
        this.number = value;
    }

    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }
}
