/*
 * Response message holding four optional counts, each bound by JAXB to its own element and written
 * in the propOrder sequence TotalNumber, JPEG, H264, MPEG4.
 */
package org.onvif.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"total", "jpegRef", "h264", "mpeg4"})
@XmlRootElement(name = "GetGuaranteedNumberOfVideoEncoderInstancesResponse")
public class GetGuaranteedNumberOfVideoEncoderInstancesResponse {
    // Integer wrappers rather than int let a count be absent: a missing element leaves null
    // instead of 0, and a null field is left out on output.
    @XmlElement(name = "TotalNumber")
    protected Integer total;

    // The element name is JPEG even though the field is jpegRef.
    @XmlElement(name = "JPEG")
    protected Integer jpegRef;

    @XmlElement(name = "H264")
    protected Integer h264;

    @XmlElement(name = "MPEG4")
    protected Integer mpeg4;
}
