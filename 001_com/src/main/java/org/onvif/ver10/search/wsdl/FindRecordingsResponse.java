/*
 * Wraps the single SearchToken string returned for a recordings search; a missing element leaves
 * it null.
 */
package org.onvif.ver10.search.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"searchToken"})
@XmlRootElement(name = "FindRecordingsResponse")
public class FindRecordingsResponse {
    @XmlElement(name = "SearchToken")
    protected String searchToken;
}
