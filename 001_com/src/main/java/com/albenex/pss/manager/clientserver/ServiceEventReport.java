/*
 * Serializable pair of a client status and a collection of service events.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.model.PssServerSessionImpl;

import java.io.Serializable;
import java.util.Collection;

public class ServiceEventReport implements Serializable {
    private static final long serialVersionUID = -5718966755182925159L;

    public final PssServerSessionImpl.ClientStatus clientStatus;

    /**
     * Stays null until setEvents is called; the collection is stored by reference and returned as
     * is.
     */
    private Collection<ServiceEvent> events;

    public ServiceEventReport(PssServerSessionImpl.ClientStatus clientStatus) {
        this.clientStatus = clientStatus;
    }

    public void setEvents(Collection<ServiceEvent> events) {
        this.events = events;
    }

    public Collection<ServiceEvent> getEvents() {
        return events;
    }
}
