/*
 * JAXB binding for the event service's capability flags. Each flag is sent as an XML attribute
 * rather than as an element.
 */
package org.onvif.ver10.events.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capabilities")
public class Capabilities {
    /**
     * Like the other two flags, this is a primitive boolean, so it is always written and reads
     * false when never set.
     */
    @XmlAttribute(name = "WSSubscriptionPolicySupport")
    protected boolean wsSubscriptionPolicySupport;

    @XmlAttribute(name = "WSPullPointSupport")
    protected boolean wsPullPointSupport;

    @XmlAttribute(name = "WSPausableSubscriptionManagerInterfaceSupport")
    protected boolean wsPausableSubscriptionManagerInterfaceSupport;

    /**
     * Sets the flag that JAXB writes as the WSSubscriptionPolicySupport attribute.
     */
    public void setWSSubscriptionPolicySupport(boolean value) {
        this.wsSubscriptionPolicySupport = value;
    }

    public void setWSPullPointSupport(boolean value) {
        this.wsPullPointSupport = value;
    }

    public void setWSPausableSubscriptionManagerInterfaceSupport(boolean value) {
        this.wsPausableSubscriptionManagerInterfaceSupport = value;
    }
}
