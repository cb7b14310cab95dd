/*
 * Holds three boolean flags that JAXB writes as the RTP_TCP, RTP_RTSP_TCP and NonAggregateControl
 * attributes of a StreamingCapabilities type, filled through its setters.
 */
package org.onvif.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamingCapabilities")
public class StreamingCapabilities {
    /**
     * Because these fields are primitive, an absent attribute reads as false, and there is no null
     * to mark a flag as unset.
     */
    @XmlAttribute(name = "RTP_TCP")
    protected boolean rtptcp;

    @XmlAttribute(name = "RTP_RTSP_TCP")
    protected boolean rtprtsptcp;

    @XmlAttribute(name = "NonAggregateControl")
    protected boolean nonAggregateControl;

    public void setRTPTCP(boolean value) {
        this.rtptcp = value;
    }

    public void setRTPRTSPTCP(boolean value) {
        this.rtprtsptcp = value;
    }

    public void setNonAggregateControl(boolean value) {
        this.nonAggregateControl = value;
    }
}
