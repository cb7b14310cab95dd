package com.albenex.pss.manager.model.monitor;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;

/**
 * Provides access to session local data on {@link AppMonitor}
 */
public interface AppMonitorSession extends Remote
{
    /**
     * Gets the app status warning count.
     *
     * @return the app status warning count
     * @throws RemoteException
     */
    int getAppStatusWarningCount() throws RemoteException;

    /**
     * Returns true if any warning in this session is unread.
     */
    boolean hasAppStatusUnreadWarnings() throws RemoteException;

    Collection<Warning> getAppStatusWarnings() throws RemoteException;

    /**
     * Marks the warning as read. The session decides how the passed warning is matched against the
     * ones it holds.
     */
    void appStatusWarningRead(Warning warning) throws RemoteException;

    /**
     * Matches by the warning's equals, not by its id.
     */
    boolean hasAppStatusWarning(Warning warning) throws RemoteException;

}
