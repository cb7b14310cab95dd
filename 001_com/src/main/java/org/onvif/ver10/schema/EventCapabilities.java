/*
 * Maps event service capabilities: an XAddr string and three flags for subscription policy, pull
 * point and pausable subscription manager support, marshalled in that order.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EventCapabilities", propOrder = {"xAddr", "wsSubscriptionPolicySupport", "wsPullPointSupport", "wsPausableSubscriptionManagerInterfaceSupport"})
public class EventCapabilities {
    @XmlElement(name = "XAddr")
    protected String xAddr;

    // Each flag is a primitive boolean, so it is always written and an absent element reads as
    // false.
    @XmlElement(name = "WSSubscriptionPolicySupport")
    protected boolean wsSubscriptionPolicySupport;

    @XmlElement(name = "WSPullPointSupport")
    protected boolean wsPullPointSupport;

    @XmlElement(name = "WSPausableSubscriptionManagerInterfaceSupport")
    protected boolean wsPausableSubscriptionManagerInterfaceSupport;

    // Only setters exist here, so these values are read back only through marshalling.
    public void setXAddr(String value) {
        this.xAddr = value;
    }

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
