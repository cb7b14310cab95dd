/*
 * Binds a PTZ configuration on top of ConfigurationEntity with a node token, two default velocity
 * space names and a default timeout, written in that order.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.Duration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PTZConfiguration", propOrder = {"nodeToken", "defaultContinuousPanTiltVelocitySpace", "defaultContinuousZoomVelocitySpace", "defaultPTZTimeout"})
public class PTZConfiguration extends ConfigurationEntity {
    // The node token and both space fields are plain strings; nothing here checks their format.
    @XmlElement(name = "NodeToken")
    protected String nodeToken;

    @XmlElement(name = "DefaultContinuousPanTiltVelocitySpace")
    protected String defaultContinuousPanTiltVelocitySpace;

    @XmlElement(name = "DefaultContinuousZoomVelocitySpace")
    protected String defaultContinuousZoomVelocitySpace;

    // Held as an xs:duration through javax.xml.datatype.Duration; a DatatypeFactory builds one,
    // e.g. newDuration("PT5S") for five seconds.
    @XmlElement(name = "DefaultPTZTimeout")
    protected Duration defaultPTZTimeout;

    public void setNodeToken(String value) {
        this.nodeToken = value;
    }

    public void setDefaultContinuousPanTiltVelocitySpace(String value) {
        this.defaultContinuousPanTiltVelocitySpace = value;
    }

    public void setDefaultContinuousZoomVelocitySpace(String value) {
        this.defaultContinuousZoomVelocitySpace = value;
    }

    public void setDefaultPTZTimeout(Duration value) {
        this.defaultPTZTimeout = value;
    }
}
