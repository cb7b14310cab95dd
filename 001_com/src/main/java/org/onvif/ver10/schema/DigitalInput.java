/*
 * A DeviceEntity whose token attribute is joined by an optional IdleState attribute from
 * DigitalIdleState, written as open or closed; null leaves the attribute out.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DigitalInput")
public class DigitalInput extends DeviceEntity {
    @XmlAttribute(name = "IdleState")
    protected DigitalIdleState idleState;

    public void setIdleState(DigitalIdleState value) {
        this.idleState = value;
    }
}
