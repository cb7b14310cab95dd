/*
 * Response wrapper for GetRecordingSummary. JAX-WS unmarshals the reply into this root element and
 * hands its one Summary child back as the return value of SearchPort.getRecordingSummary.
 */
package org.onvif.ver10.search.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.RecordingSummary;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"summary"})
@XmlRootElement(name = "GetRecordingSummaryResponse")
public class GetRecordingSummaryResponse {
    @XmlElement(name = "Summary")
    protected RecordingSummary summary;
}
