/*
 * Binds the CreateRecordingJob request, which holds a single JobConfiguration element of type
 * RecordingJobConfiguration.
 */
package org.onvif.ver10.recording.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.RecordingJobConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"jobConfiguration"})
@XmlRootElement(name = "CreateRecordingJob")
public class CreateRecordingJob {
    // JAXB reads and writes this straight from the field, and a null value leaves the
    // JobConfiguration element out of the output.
    @XmlElement(name = "JobConfiguration")
    protected RecordingJobConfiguration jobConfiguration;
}
