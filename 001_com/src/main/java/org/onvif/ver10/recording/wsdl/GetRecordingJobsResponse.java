/*
 * Binds the GetRecordingJobsResponse element, a sequence of JobItem children that each map to
 * GetRecordingJobsResponseItem.
 */
package org.onvif.ver10.recording.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import org.onvif.ver10.schema.GetRecordingJobsResponseItem;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"jobItem"})
@XmlRootElement(name = "GetRecordingJobsResponse")
public class GetRecordingJobsResponse {
    // No lazy getter is declared, so this field is null until JAXB unmarshals at least one JobItem
    // into it.
    @XmlElement(name = "JobItem")
    protected List<GetRecordingJobsResponseItem> jobItem;
}
