/*
 * Binds the SetRecordingJobMode request, which holds a JobToken and then a Mode string, with only
 * Mode readable through a getter.
 */
package org.onvif.ver10.recording.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"jobToken", "mode"})
@XmlRootElement(name = "SetRecordingJobMode")
public class SetRecordingJobMode {
    @XmlElement(name = "JobToken")
    protected String jobToken;

    @XmlElement(name = "Mode")
    protected String mode;

    // Returns the raw string, or null if no Mode element was read.
    public String getMode() {
        return mode;
    }
}
