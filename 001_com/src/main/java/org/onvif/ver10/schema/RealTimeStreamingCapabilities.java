/*
 * Records two streaming transport flags, written as RTP_TCP and then RTP_RTSP_TCP.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealTimeStreamingCapabilities", propOrder = {"rtptcp", "rtprtsptcp"})
public class RealTimeStreamingCapabilities {
    // Both flags are primitive booleans, so both elements are always marshalled, as false unless
    // set.
    @XmlElement(name = "RTP_TCP")
    protected boolean rtptcp;

    @XmlElement(name = "RTP_RTSP_TCP")
    protected boolean rtprtsptcp;

    // The setter names follow the XML element names rather than the field names.
    public void setRTPTCP(boolean value) {
        this.rtptcp = value;
    }

    public void setRTPRTSPTCP(boolean value) {
        this.rtprtsptcp = value;
    }
}
