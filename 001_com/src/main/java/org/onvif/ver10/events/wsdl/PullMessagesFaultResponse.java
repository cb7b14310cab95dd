/*
 * Fault detail giving the largest timeout and message limit a pull may use, both required and
 * written with the timeout first.
 */
package org.onvif.ver10.events.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.Duration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"maxTimeout", "maxMessageLimit"})
@XmlRootElement(name = "PullMessagesFaultResponse")
public class PullMessagesFaultResponse {
    @XmlElement(name = "MaxTimeout", required = true)
    protected Duration maxTimeout;

    // Being a primitive int, it is always written and reads zero if never set.
    @XmlElement(name = "MaxMessageLimit", required = true)
    protected int maxMessageLimit;
}
