/*
 * An event handed out through the ServiceEvent interface that carries one of five type values
 * plus, for some types, a payload: an error, a service-frozen flag or an RFID string. The
 * constructor is private, so each instance comes from a static factory. Each factory sets the type
 * and the payload field that goes with it, and leaves the other fields at their defaults.
 * Receivers read the payload through the getter that matches the type.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.clientserver.DeviceUpgradeError;
import com.albenex.pss.manager.clientserver.ServiceEvent;

public class PssServiceEvent implements ServiceEvent
{
    private static final long serialVersionUID = -6241897225935161229L;

    public enum PssServiceEventType
    {
        /** Something failed. PssServiceEvent#getError() holds the Throwable. */
        ERROR,
        /** PssUsers have been added or modified. */
        PSS_USERS_UPDATED,
        /** PssUser permissions have changed. */
        PERMISSIONS_UPDATED,
        /** Service freeze/status updated. */
        SERVICE_STATUS_UPDATED,
        /** RFID input received. */
        RFID_INPUT_RECEIVED
    }

    /**
     * Public and final, and set once by the constructor, so code can switch on it directly.
     */
    public final PssServiceEventType type;
    private Throwable error;
    private ExportJob exportJob;
    private DeviceUpgradeError deviceUpgradeError;
    private boolean serviceFrozen;
    private String rfid;

    private PssServiceEvent(PssServiceEventType type)
    {
        this.type = type;
    }

    @Override
    public String getType()
    {
        // The enum name follows a fixed prefix. For example, an ERROR event gives
        // "PssServiceEvent/ERROR".
        return "PssServiceEvent/" + this.type;
    }

    @Override
    public boolean canReplace(ServiceEvent existingEvent)
    {
        // Returns false whatever existing event is passed, so no event of this class claims to
        // replace another.
        return false;
    }

    @Override
    public int minimumSpacingMillis()
    {
        // Asks for no minimum spacing between events of this kind.
        return 0;
    }

    @Override
    public String toString()
    {
        String s = "PssServiceEvent[" + this.type + "]";

        // Only ERROR events add a payload to the text; RFID and status values are not shown.
        if (this.type == PssServiceEventType.ERROR)
            s += " error=" + this.error;

        return s;
    }

    // Factory methods

    public static PssServiceEvent rfidInputReceived(String rfid)
    {
        PssServiceEvent event = new PssServiceEvent(PssServiceEventType.RFID_INPUT_RECEIVED);
        event.rfid = rfid;
        return event;
    }

    public static PssServiceEvent error(Throwable e)
    {
        PssServiceEvent event = new PssServiceEvent(PssServiceEventType.ERROR);
        event.error = e;
        return event;
    }

    public static PssServiceEvent permissionsUpdated()
    {
        return new PssServiceEvent(PssServiceEventType.PERMISSIONS_UPDATED);
    }

    public static PssServiceEvent pssUsersUpdated()
    {
        return new PssServiceEvent(PssServiceEventType.PSS_USERS_UPDATED);
    }

    public static PssServiceEvent serviceStatusUpdated(boolean serviceFrozen)
    {
        PssServiceEvent event = new PssServiceEvent(PssServiceEventType.SERVICE_STATUS_UPDATED);
        // getServiceStatus returns this flag unchanged, so true there means frozen.
        event.serviceFrozen = serviceFrozen;
        return event;
    }

    // Getters for data

    public Throwable getError()
    {
        return this.error;
    }

    public ExportJob getExportJob()
    {
        return this.exportJob;
    }

    public DeviceUpgradeError getDeviceUpgradeError()
    {
        return this.deviceUpgradeError;
    }

    public boolean getServiceStatus()
    {
        return this.serviceFrozen;
    }

    public String getRfid()
    {
        return this.rfid;
    }
}
