/*
 * Binds the GetRecordingsResponse element, a sequence of RecordingItem children that each map to
 * GetRecordingsResponseItem.
 */
package org.onvif.ver10.recording.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import org.onvif.ver10.schema.GetRecordingsResponseItem;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"recordingItem"})
@XmlRootElement(name = "GetRecordingsResponse")
public class GetRecordingsResponse {
    // Each list entry becomes one RecordingItem element, and with no lazy getter the field is null
    // until it is set or unmarshalled.
    @XmlElement(name = "RecordingItem")
    protected List<GetRecordingsResponseItem> recordingItem;
}
