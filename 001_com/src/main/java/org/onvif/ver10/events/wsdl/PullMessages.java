/*
 * Request to pull messages, carrying a wait timeout, a cap on how many messages to return and any
 * extension elements, written in that order.
 */
package org.onvif.ver10.events.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.Duration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"timeout", "messageLimit", "any"})
@XmlRootElement(name = "PullMessages")
public class PullMessages {
    @XmlElement(name = "Timeout", required = true)
    protected Duration timeout;

    @XmlAnyElement(lax = true)
    protected List<Object> any;

    // Being a primitive int, it is always written and reads zero when never set; it is declared
    // after the list, but the output follows propOrder.
    @XmlElement(name = "MessageLimit", required = true)
    protected int messageLimit;

    public Duration getTimeout() {
        return timeout;
    }

    public void setTimeout(Duration value) {
        this.timeout = value;
    }

    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<>();
        }
        return any;
    }

    public int getMessageLimit() {
        return messageLimit;
    }
}
