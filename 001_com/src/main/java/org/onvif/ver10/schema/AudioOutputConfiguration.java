/*
 * Output configuration that adds an output token, a send-primacy string and an output level to
 * ConfigurationEntity. Only setters are exposed; JAXB reads the fields directly.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * propOrder sets the XML order to OutputToken, SendPrimacy, OutputLevel, which differs from the
 * field declaration order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudioOutputConfiguration", propOrder = {"outputToken", "sendPrimacy", "outputLevel"})
public class AudioOutputConfiguration extends ConfigurationEntity {
    @XmlElement(name = "OutputToken")
    protected String outputToken;

    // This is a primitive, so 0 is written when the level is never set.
    @XmlElement(name = "OutputLevel")
    protected int outputLevel;

    @XmlElement(name = "SendPrimacy")
    protected String sendPrimacy;

    public void setOutputToken(String value) {
        this.outputToken = value;
    }

    public void setOutputLevel(int value) {
        this.outputLevel = value;
    }

    public void setSendPrimacy(String value) {
        this.sendPrimacy = value;
    }
}
