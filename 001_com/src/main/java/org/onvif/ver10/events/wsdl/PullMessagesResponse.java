/*
 * JAXB-bound reply to a message pull. It holds two timestamps and a list of notification holders,
 * bound field by field and written in propOrder order: CurrentTime, TerminationTime, then zero or
 * more NotificationMessage elements.
 */
package org.onvif.ver10.events.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"currentTime", "terminationTime", "notificationMessage"})
@XmlRootElement(name = "PullMessagesResponse")
public class PullMessagesResponse {
    @XmlElement(name = "CurrentTime", required = true)
    protected XMLGregorianCalendar currentTime;

    @XmlElement(name = "TerminationTime", required = true)
    protected XMLGregorianCalendar terminationTime;

    // These elements are qualified in the WS-Notification namespace, while the two timestamps take
    // the package namespace. Each list entry becomes its own NotificationMessage element.
    @XmlElement(name = "NotificationMessage", namespace = "http://docs.oasis-open.org/wsn/b-2")
    protected List<NotificationMessageHolderType> notificationMessage;

    public void setCurrentTime(XMLGregorianCalendar value) {
        this.currentTime = value;
    }

    public void setTerminationTime(XMLGregorianCalendar value) {
        this.terminationTime = value;
    }

    // Creates the list on first use, so this never returns null. No setter exists, so callers fill
    // the returned live list directly.
    public List<NotificationMessageHolderType> getNotificationMessage() {
        if (notificationMessage == null) {
            notificationMessage = new ArrayList<>();
        }
        return notificationMessage;
    }
}
