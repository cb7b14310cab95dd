/*
 * Binds the DeleteRecordingJob request, which holds one JobToken string.
 */
package org.onvif.ver10.recording.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"jobToken"})
@XmlRootElement(name = "DeleteRecordingJob")
public class DeleteRecordingJob {
    // There is no setter, so only package classes, subclasses or JAXB field access can fill this
    // token.
    @XmlElement(name = "JobToken")
    protected String jobToken;
}
