/*
 * Binds the GetRecordingConfigurationResponse element, which wraps one RecordingConfiguration from
 * the shared schema package.
 */
package org.onvif.ver10.recording.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.RecordingConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"recordingConfiguration"})
@XmlRootElement(name = "GetRecordingConfigurationResponse")
public class GetRecordingConfigurationResponse {
    // This is bound by field access and has no accessors here, so when it is null JAXB writes the
    // response with no child element.
    @XmlElement(name = "RecordingConfiguration")
    protected RecordingConfiguration recordingConfiguration;
}
