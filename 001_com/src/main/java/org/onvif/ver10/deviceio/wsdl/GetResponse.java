package org.onvif.ver10.deviceio.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for GetResponse complex type. The following schema fragment specifies the expected content contained
 * within this class. <pre>
 * &lt;complexType name="GetResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Token" type="{http://www.onvif.org/ver10/schema}ReferenceToken" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetResponse", propOrder = {
        "token"
})
public class GetResponse {

    // Zero or more Token elements, kept in document order. Duplicates are not filtered.
    @XmlElement(name = "Token")
    protected List<String> token;

    /**
     * Gets the value of the token property.
     *
     * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make
     * to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method
     * for the token property.
     *
     * <p>For example, to add a new item, do as follows: <pre>
     *    token.add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list {@link String }
     */
    public List<String> getToken() {
        // Lazy creation means a response with no Token elements reads back as an empty list, never
        // null.
        if ( token == null ) {
            token = new ArrayList<>();
        }
        // Returns the live list. Each entry is marshalled as one Token element, in list order.
        return this.token;
    }
}
