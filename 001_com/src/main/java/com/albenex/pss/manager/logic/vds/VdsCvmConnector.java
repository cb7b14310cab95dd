/*
 * Keeps a background connection to the vault server alive. A daemon thread repeatedly builds a web
 * client and logs on through the listener, then checks the transport version and syncs export
 * jobs. It then polls for event reports and answers each event until a fetch fails, a reply
 * reports the connection closed or a resync is requested. After each attempt the client is
 * cleared, the listener is told the connection was lost, and the thread sleeps before retrying.
 * Status changes reach the shared status monitor only while no stop has been requested, and stop()
 * followed by join() ends the thread.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.json.ClockSync;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.model.vds.VdsStatusMonitor;
import com.albenex.pss.manager.util.ClockUtil;
import com.albenex.pss.manager.webserver.vds.VdsClientReportHandler;
import com.albenex.pss.manager.webserver.vds.VdsLoginHandler;
import com.albenex.pss.manager.webserver.vds.VdsSyncHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.json.Transport;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class VdsCvmConnector
{
    private static final Log LOG = Log.makeLog();

    /**
     * Retry delays: a version mismatch waits a fixed two minutes. Other failures start at 3 s and
     * grow by 1 s per failed cycle up to 30 s, e.g. 3 s, 4 s, 5 s, reaching the 30 s cap on the
     * 28th consecutive retry.
     */
    private static final long INCOMPATIBLE_RECONNECT_TIME_MS = 2 * 60 * 1000;
    private static final long ERROR_MIN_RECONNECT_TIME_MS    =     3 * 1000;
    private static final long ERROR_MAX_RECONNECT_TIME_MS    =    30 * 1000;
    private static final long ERROR_BACKOFF_RECONNECT_TIME_MS =         1000;

    private final VdsWebClientWrapper webClient;
    private final VdsStatusMonitor state;
    private final VdsCvmConnectorListener listener;

    private Thread siteThread;
    /**
     * Set by stop() and checked by both loops and by the status setters, so a stopping connector
     * leaves the monitor untouched.
     */
    private AtomicBoolean stopProcess = new AtomicBoolean(false);
    /**
     * Ends the inner event loop when set. It is cleared at the start of every connection attempt,
     * so a request made between attempts is dropped.
     */
    private      boolean  forceResync;

    public VdsCvmConnector(VdsWebClientWrapper webClient, VdsStatusMonitor state, VdsCvmConnectorListener listener)
    {
        assert webClient != null;
        assert state != null;
        assert listener != null;

        this.webClient = webClient;
        this.state = state;
        this.listener = listener;
    }

    public void start()
    {
        // Daemon, so this thread alone does not keep the JVM running.
        siteThread = new Thread(this::threadProc, "VdsClientProcess");
        siteThread.setDaemon(true);
        siteThread.start();
    }

    public void stop()
    {
        // The flag is set before the interrupt so that, when the thread wakes from its reconnect
        // sleep, keepRunning() already returns false and the loop exits.
        stopProcess.set(true);
        synchronized(this)
        {
            notify();
        }
        if(siteThread != null)
        {
            siteThread.interrupt();
        }
    }

    /**
     * Blocks until the thread has called listener.stopped(). Without a prior stop() it returns
     * only once the listener reports shutdown.
     */
    public void join() throws InterruptedException
    {
        if(siteThread != null)
        {
            siteThread.join();
            siteThread = null;
        }
    }

    private void threadProc()
    {
        // Reset to the minimum after every successful logon, so only consecutive failures lengthen
        // the wait.
        long errorReconnectTimeMs = ERROR_MIN_RECONNECT_TIME_MS;
        while(keepRunning() && !listener.isShuttingDown())
        {
            try
            {
                // A fresh web client is created for every attempt. If creation throws, the catch
                // below logs it and the cycle goes on to the retry delay.
                webClient.updateVdsWebClient(listener.createWebClient());
                forceResync = false;

                setClientStatusIfCurrentProcess(VdsStatus.SITE_CONNECTING);

                VdsResponse response = listener.logon(webClient);
                if(response.isOk())
                {
                    errorReconnectTimeMs = ERROR_MIN_RECONNECT_TIME_MS;
                    VdsLoginHandler.VdsLoginResponse loginResponse = response.getPayload(VdsLoginHandler.VdsLoginResponse.class);
                    // A vault whose highest transport is older than this build's is refused; the
                    // status set here selects the two-minute retry delay below.
                    if(loginResponse.getHighestTransportVersion() < Transport.VERSION)
                    {
                        LOG.error("Cannot communicate with old vault; vault is running transport V%d, local system running V%d",
                                  loginResponse.getHighestTransportVersion(),
                                  Transport.VERSION);
                        setClientStatusIfCurrentProcess(VdsStatus.SITE_CONNECT_FAILED_INCOMPATIBLE);
                    }
                    else
                    {
                        setClientStatusIfCurrentProcess(VdsStatus.SITE_CONNECTED);
                        webClient.setLoggedIn();
                        // Clock sync is used only when this host can change its time and the logon
                        // response asks for it; the request defaults to off.
                        boolean shouldSynchroniseClock = ClockUtil.canChangeTime() &&
                                                         response.getBooleanParam("synchroniseClock", false);
                        int allowDeviceAssignment = response.getLongParam("deviceAssignment", 0L).intValue();
                        listener.loggedIn(loginResponse.siteRapidResponseMode, allowDeviceAssignment);
                        ArrayList<VdsSyncHandler.VdsExportSyncJobStatus> testAndUploadStatus = listener.getExportJobsForCvmSync();
                        VdsResponse syncResponse = webClient.syncExportJobs(testAndUploadStatus);
                        // A failed export sync sets forceResync, so the event loop below is
                        // skipped and the whole logon is retried.
                        if(syncResponse.isOk())
                        {
                            webClient.setSynched();
                            listener.synched();
                        }
                        else
                        {
                            LOG.warn("Failed to synchronise exports between site manager and vault server");
                            setClientStatusFromErrorResponseIfCurrentProcess(syncResponse);
                            forceResync = true;
                        }

                        VdsClientEventListener clientEventListenerHandler = listener.getClientEventHandler();
                        VdsClientEventParser vdsClientParser = new VdsClientEventParser(clientEventListenerHandler);

                        // Each pass fetches one event report. The loop ends on stop, on a failed
                        // fetch (which also logs out), or when a reply reports the connection
                        // closed.
                        while(keepRunning() && !forceResync)
                        {
                            VdsResponse result = webClient.getEventReport();
                            if(!result.isOk())
                            {
                                if(!stopProcess.get())
                                {
                                    LOG.info("Failed to fetch task report: %s", result);
                                }
                                webClient.logout();
                                setClientStatusFromErrorResponseIfCurrentProcess(result);
                                forceResync = true;
                            }
                            else
                            {
                                VdsClientReportHandler.VdsClientReport clientReport = result.getPayload(VdsClientReportHandler.VdsClientReport.class);
                                for(VdsClientEvent event : clientReport.events)
                                {
                                    // A parser exception or null result becomes a failed response,
                                    // so each event still gets a reply with the event attached.
                                    // After a reply reports the connection closed, the rest of the
                                    // report is still answered, and the resync takes effect at the
                                    // next loop check.
                                    VdsClientEventResponse handlingResult = null;
                                    try
                                    {
                                        handlingResult = vdsClientParser.parse(event);
                                    }
                                    catch(Throwable t)
                                    {
                                        LOG.error(t, "Error handling job: %s", event);
                                    }
                                    if(handlingResult == null)
                                    {
                                        handlingResult = VdsClientEventResponse.failed();
                                    }
                                    handlingResult.setEvent(event);
                                    boolean stillOpen = webClient.respondToEvent(handlingResult);
                                    if(!stillOpen)
                                    {
                                        forceResync = true;
                                    }
                                }
                            }
                            // Checked once per report poll; the listener decides whether a sync is
                            // currently due.
                            if(shouldSynchroniseClock)
                            {
                                synchroniseClocksIfRequired();
                            }
                        }
                    }
                }
                else
                {
                    LOG.error("VdsSite login failed: %s", response);
                    setClientStatusFromErrorResponseIfCurrentProcess(response);
                }
            }
            catch(Throwable t)
            {
                LOG.error(t, "Unknown, unexpected Error in VdsClientProcess");
            }

            // Reached after every attempt, including logon failures and thrown errors, so the
            // listener gets one connectionLost call per cycle.
            webClient.updateVdsWebClient(null);
            listener.connectionLost();

            if(keepRunning())
            {
                long sleepTime;
                // The delay follows whatever status the failed cycle left in the monitor. The
                // growing delay advances only on cycles that did not end in the incompatible
                // state.
                if(state.getState() == VdsStatus.SITE_CONNECT_FAILED_INCOMPATIBLE)
                {
                    sleepTime = INCOMPATIBLE_RECONNECT_TIME_MS;
                }
                else
                {
                    sleepTime = errorReconnectTimeMs;
                    errorReconnectTimeMs = Math.min(ERROR_MAX_RECONNECT_TIME_MS, errorReconnectTimeMs + ERROR_BACKOFF_RECONNECT_TIME_MS);
                }
                try
                {
                    Thread.sleep(sleepTime);
                }
                catch(InterruptedException ix)
                {
                    // Leaves the interrupt flag clear before the next cycle; when stop() caused
                    // the interrupt, the loop condition then exits.
                    Thread.interrupted();
                }
            }
        }

        listener.stopped();

        // These final statuses are recorded only when the loop ended because the listener reported
        // shutdown; after stop() the setters skip them.
        setClientStatusIfCurrentProcess(VdsStatus.SITE_DISCONNECTING);
        setClientStatusIfCurrentProcess(VdsStatus.SITE_DISABLED);
    }

    private boolean keepRunning()
    {
        return !stopProcess.get();
    }

    /**
     * Makes the event loop exit at its next check, so the next cycle logs on and syncs again. With
     * immediate set, the thread is also interrupted, which cuts short a reconnect sleep.
     */
    public void forceResync(boolean immediate)
    {
        forceResync = true;
        if(immediate)
        {
            Thread t = siteThread;
            if(t != null)
            {
                LOG.info("Interrupting site connection for resync");
                t.interrupt();
            }
        }
    }

    /**
     * Incompatible-version responses map to the incompatible status, which later selects the
     * two-minute retry. Anything else is a generic connect failure, with the response's status
     * message in the warning.
     */
    private void setClientStatusFromErrorResponseIfCurrentProcess(VdsResponse response)
    {
        if(!stopProcess.get())
        {
            state.error(response.isIncompatibleVersion() ? VdsStatus.SITE_CONNECT_FAILED_INCOMPATIBLE : VdsStatus.SITE_CONNECT_FAILED,
                       new VdsFailWarning(VdsFailWarning.FailType.CLIENT_CONNECT, UiBundle.Key.VdsFailWarningClientConnectDescription.addArgs(response.getStatusMessage()), null));
        }

    }

    private void setClientStatusIfCurrentProcess(VdsStatus status)
    {
        if(!stopProcess.get())
        {
            state.updateStatus(status);
        }
    }

    /**
     * Runs on the connector thread between report polls. A failed request or an unparseable
     * payload is logged and skipped, so the next poll tries again if the listener still requires
     * it.
     */
    private void synchroniseClocksIfRequired() throws InterruptedException
    {
        if(!listener.isClockSyncRequired())
        {
            return;
        }

        LOG.info("Starting clock sync request");

        VdsResponse response = webClient.sendSyncClockRequest();
        if(!response.isOk())
        {
            LOG.error("Failed to get a response from the centre to synchronise clocks");
            return;
        }

        ClockSync clock;
        try
        {
            clock = response.getPayload(ClockSync.class);
        }
        catch (Transport.TransportException e1)
        {
            LOG.error("Failed to parse response from the centre to synchronise clocks");
            return;
        }

        listener.handleClockSync(clock);
    }
}
