package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.vds.VdsListener;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.model.vds.VdsStatusMonitor;
import com.albenex.pss.util.Log;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delays reporting when a CVM's site connection is down to 
 * its clients.
 */
public class VdsClientAlertStatusMonitor
{
    private static final Log LOG = Log.makeLog();

    /** Access to internal state */
    private final Object mutex = new Object();
    
    /** We fire events when the "last site disconnected time" or the "raise alarm" change. */
    private final List<VdsClientAlertStatusListener> listeners = new CopyOnWriteArrayList<VdsClientAlertStatusListener>();

    /**
     * Length of time we wait without connecting before issuing the first 'unable
     * to connect to site' alert - ignored once CVM has been connected since PSS start.
     */
    private final long initialErrorTimeoutMs;
    
    /**
     * Length of time we wait without connecting to the site before
     * issuing 'Unable to connect to site' alerts to this client - once CVM
     * has connected since PSS start.
     */
    private final long errorTimeoutMs;
    
    /** We raise an alarm if no successful signin after the error timeout */
    private boolean alertIssued = false;

    /**
     * This may be set when the alarm is not raised if site connection currently down, 
     * e.g. to indicate it's been down a while (display this before raising the alarm
     * in case the alarm timeout is long).  If site connection currently up, this will be null. 
     */
    private Date lastDisconnectTime; 
    
    /** Transient in-memory flag if CVM is ever connected (since PSS started) */
    private boolean everConnected;

    /** When we started connecting.  Cleared once connected, or when the connection state is reset. */
    private Long startedConnectingTime;

    /** Last-reported values for lastDisconnectTime and alertIssued - this 
     * is what we're currently reporting to listeners.  Initially hasIssuedAlert is true
     * when no site connected, so when user connected they
     * get hasIssuedAlert=false, lastDisconnectedDate=null.
     */
    private boolean reportedAlertIssued = true;

    private Date reportedLastDisconnectTime;
 
    /** Package-hidden constructor */
    VdsClientAlertStatusMonitor(InitSettings initSettings, VdsStatusMonitor statusMonitor)
    {
        // Seconds are multiplied by a long literal so the product is computed in long arithmetic
        // and cannot overflow int; e.g. 300 secs gives 300000 ms.
        this.errorTimeoutMs = initSettings.getSiteConnectionErrorReportTimeoutSecs() * 1000L;
        this.initialErrorTimeoutMs = initSettings.getSiteConnectionInitialErrorReportTimeoutSecs() * 1000L;

        statusMonitor.addListener(new VdsListener()
        {
            @Override
            public void vdsStatusUpdated(VdsStatus newStatus, VdsFailWarning failWarning)
            {
                // Listeners are notified outside the mutex so a slow or re-entrant listener cannot
                // block status updates; the decision to fire is taken under the lock.
                boolean fire = false;
                synchronized (mutex)
                {
                    // Zero means no alarm countdown for this status; any positive value starts or
                    // continues the countdown from startedConnectingTime.
                    long timeFromErrorToAlertMs = 0; // set if in error state
                    
                    switch (newStatus)
                    {
                        // Transitional states leave all state untouched, but SITE_CONNECTING still
                        // records the connect start time below.
                        case SITE_CONNECTING:
                        case SITE_DISCONNECTING:
                            break;

                        case SITE_CONNECTED:
                            // Clear alert flag 
                            alertIssued = false;
                            lastDisconnectTime = null;
                            startedConnectingTime = null;
                            // From now on a failure uses errorTimeoutMs rather than
                            // initialErrorTimeoutMs, and disconnects get a lastDisconnectTime.
                            everConnected = true;
                            break;

                        case SITE_ERROR:
                        case SITE_CONNECT_FAILED:
                            // if have ever connected CVM, usual timeout, else initial
                            timeFromErrorToAlertMs = everConnected ? errorTimeoutMs : initialErrorTimeoutMs;
                            break;
                            
                        case SITE_CONNECT_FAILED_INCOMPATIBLE:
                            // One millisecond rather than zero, so the countdown branch below
                            // still runs and the alert fires almost at once.
                            timeFromErrorToAlertMs = 1; // alert without waiting
                            break;
                   
                        // Any other status is treated as a full reset, so the next failure is
                        // timed as if the CVM had never connected.
                        default:
                            // clear connection state
                            startedConnectingTime = null;
                            lastDisconnectTime = null;
                            everConnected = false;
                            alertIssued = false;
                    }
                    
                    // If connecting, or in error state, record last disconnect time
                    
                    if (newStatus == VdsStatus.SITE_CONNECTING || timeFromErrorToAlertMs > 0)
                    {
                        // record 'starting to try and reconnect' time   
                        if (startedConnectingTime == null)
                        {
                            // Set only once per outage, so repeated errors do not push the alarm
                            // deadline back.
                            startedConnectingTime = System.currentTimeMillis();
                        }
                        
                        // A disconnect time is shown only after a prior connection; before the
                        // first connection it stays null.
                        if (everConnected && lastDisconnectTime == null)
                        {
                            lastDisconnectTime = new Date();
                        }
                    }
                    
                    // Check if the alarm timer has expired
                    
                    if (!alertIssued && timeFromErrorToAlertMs > 0)
                    {
                        long now = System.currentTimeMillis();
                        // Example: started at 10000, timeout 5000, now 16000 gives -1000, so the
                        // alert is raised; at exactly 15000 it is not, since the test is strictly
                        // below zero.
                        long timeToError = startedConnectingTime + timeFromErrorToAlertMs - now;
                        if (timeToError < 0)
                        {
                            alertIssued = true;
                            LOG.info("Reporting site connection down to clients");
                        }
                    }
        
                    // Reference comparison is intended here: lastDisconnectTime is only ever
                    // replaced by a new Date or null, so a different object means a changed value.
                    if ( (alertIssued != reportedAlertIssued)
                      || (lastDisconnectTime != reportedLastDisconnectTime))
                    {
                        reportedAlertIssued = alertIssued;
                        reportedLastDisconnectTime = lastDisconnectTime;
                        fire = true;
                    }
                }

                if (fire)
                {
                    // Iterating a CopyOnWriteArrayList lets listeners be added or removed during
                    // notification without an exception.
                    for (VdsClientAlertStatusListener listener: listeners)
                    {
                        // first argument is false once the alert has been issued
                        listener.vdsConnectionAlertState(!reportedAlertIssued, reportedLastDisconnectTime);
                    }
                }
            }
    
            @Override
            public void vdsShutdown()
            {
                // After shutdown no further events reach former listeners; new ones can still be
                // added.
                listeners.clear();
            }
        });
    }

    /**
     * Fire current state immediately. Lossy listening as if both timeOut and hasIssuedAlert change
     * some clients may only see the hasIssuedAlert event. Typically one listener.
     */
    public void addListener(VdsClientAlertStatusListener listener)
    {
        listeners.add(listener);
        // The new listener gets the last reported state at once, which starts as alert issued with
        // no disconnect time until a status arrives.
        listener.vdsConnectionAlertState(!reportedAlertIssued, reportedLastDisconnectTime);
    }

    public void removeListener(VdsClientAlertStatusListener listener)
    {
        listeners.remove(listener);
    }
}
