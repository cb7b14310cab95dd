/*
 * Binds the CreateRecordingJobResponse element, which returns a job token and the job
 * configuration.
 */
package org.onvif.ver10.recording.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.RecordingJobConfiguration;

/**
 * propOrder, not field order, sets the element order, so JobToken is written before
 * JobConfiguration even though it is declared second.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"jobToken", "jobConfiguration"})
@XmlRootElement(name = "CreateRecordingJobResponse")
public class CreateRecordingJobResponse {
    @XmlElement(name = "JobConfiguration")
    protected RecordingJobConfiguration jobConfiguration;

    @XmlElement(name = "JobToken")
    protected String jobToken;
}
