/*
 * Binds the GetRecordingJobStateResponse element, which returns one State child of type
 * RecordingJobStateInformation.
 */
package org.onvif.ver10.recording.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.RecordingJobStateInformation;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"state"})
@XmlRootElement(name = "GetRecordingJobStateResponse")
public class GetRecordingJobStateResponse {
    // This is null when the response carries no State element, because JAXB leaves unmatched
    // fields unset.
    @XmlElement(name = "State")
    protected RecordingJobStateInformation state;
}
