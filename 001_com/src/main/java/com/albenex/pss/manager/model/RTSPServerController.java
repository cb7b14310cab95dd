/*
 * Starts, stops and restarts the RTSP server as the settings require. initialise works only on a
 * DB core node. There it registers a config-change listener and starts the server if the settings
 * allow it. After that the listener reacts to changes in the RTSP settings by stopping the server,
 * starting it, or restarting it on a new port. rtspEnabled, rtspPort, rtspServer and rtspExecutor
 * are shared by these paths. Startup failures become system warnings, which the next
 * shutdownRTSPServer clears. shutdown removes the listener first and then stops the server.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.model.monitor.RTSPServerWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.webserver.rtsp.LogicRtspBasicAuthenticator;
import com.albenex.pss.manager.webserver.rtsp.RtspGlobals;
import com.albenex.pss.manager.webserver.rtsp.RtspServer;
import com.albenex.pss.manager.webserver.rtsp.VideoManagerRtspEndpoints;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Class with responsibility for starting and stopping the RTSP Server
 *
 */
public class RTSPServerController
{
    private static final Log LOG = Log.makeLog();

    private static final String RTSP_SERVER = "RTSP Server";

    /**
     * A new executor is made on each start. It runs the authenticator reaping and is handed to
     * RtspGlobals. It is stopped with shutdownNow when the server stops.
     */
    private ScheduledExecutorService rtspExecutor;
    private RtspServer rtspServer;
    /**
     * Set only after start succeeds. The listener uses it to choose between stopping and starting.
     */
    private boolean rtspEnabled;
    private ConfigChangeListener configChangeListener;
    /**
     * The port used at the last start. The listener compares it with the settings to detect a port
     * change.
     */
    private int rtspPort;
    private Logic logic;

    public RTSPServerController(Logic logic)
    {
        this.logic = logic;
    }

    /**
     * Initialise the RTSP Server Controller. If there is no DB then don't initialise anything
     * If the RTSP Server settings don't allow startup then no server will be started,
     * however a listener for settings change will be initialised so the server can be started during server's life.
     */
    public void initialise()
    {
        // On any other node no listener is registered, so later settings changes do nothing here.
        if (this.logic.gridLogic().isDbCore())
        {
            this.initialiseListener();

            if (this.logic.getSettings().isRtspServerEnabledAndLicensed())
            {
                this.startRTSPServer();
            }
        }
    }

    public void shutdown()
    {
        // Null when initialise skipped the listener.
        if (this.configChangeListener != null)
        {
            this.logic.removeServerListener(this.configChangeListener);
        }

        this.shutdownRTSPServer();
    }

    private void startRTSPServer()
    {
        // Without codec workers it raises a warning and returns before creating anything.
        // rtspEnabled stays false, so a later settings change tries again.
        if (!this.logic.getCodecManager().hasWorkers())
        {
            this.addSystemWarning(Warning.WarningCode.RTSP_SERVER_STARTUP_FAIL, RTSP_SERVER, UiBundle.Key.RTSPServerWarningTitle.noArgs(), UiBundle.Key.RTSPServerWarningNoWorkersDescription.addArgs(Brand.getStreamingName()));
            return;
        }
        this.rtspExecutor = ThreadUtil.newSingleThreadScheduledExecutor("rtspExec", 0, true, false);

        LogicRtspBasicAuthenticator rtspAuth = new LogicRtspBasicAuthenticator(this.logic);
        // Reaps every 60 seconds, starting 60 seconds after start.
        this.rtspExecutor.scheduleWithFixedDelay(rtspAuth::reap, 60, 60, TimeUnit.SECONDS);

        RtspGlobals globals = new RtspGlobals(this.logic, this.rtspExecutor, this.logic.getCodecManager(),
                rtspAuth);

        this.rtspPort = this.logic.getSettings().getRtspPort();
        this.rtspServer = new RtspServer(this.rtspPort, globals, new VideoManagerRtspEndpoints(globals));

        try
        {
            this.rtspServer.start();
            this.rtspEnabled = true;
            LOG.info("RTSP server has started.");
        }
        catch (Throwable t)
        {
            LOG.error(t, "Failed to start RTSP server");
            this.addSystemWarning(Warning.WarningCode.RTSP_SERVER_STARTUP_FAIL, RTSP_SERVER, UiBundle.Key.RTSPServerWarningTitle.noArgs(), UiBundle.Key.RTSPServerWarningStartFailureDescription.addArgs(Brand.getStreamingName()));
        }
    }

    private void shutdownRTSPServer()
    {
        // The startup warning is cleared every time, even when no server exists.
        this.clearSystemWarning(Warning.WarningCode.RTSP_SERVER_STARTUP_FAIL, RTSP_SERVER);
        if (this.rtspServer != null)
        {
            this.rtspServer.shutdown();
            this.rtspServer = null;

            // The executor is stopped after the server that uses it.
            if (this.rtspExecutor != null)
            {
                this.rtspExecutor.shutdownNow();
                this.rtspExecutor = null;
                LOG.info("RTSP server has shutdown.");
            }

            this.rtspEnabled = false;
        }
    }

    private void initialiseListener()
    {
        LOG.info("Initialising RTSP Server Controller.");
        // The streaming licence flag follows isRtspServerEnabled, not the licensed check used for
        // starting.
        this.logic.licenceLogic().setStreamingEnabled(this.logic.getSettings().isRtspServerEnabled());
        this.configChangeListener = new ConfigChangeListener();
        this.logic.addServerListener(this.configChangeListener);
    }

    private class ConfigChangeListener
        implements PssServerListener.ConfigChangeListener
    {
        @Override
        public void configurationChanged(ConfigChangeInfo changes)
        {
            if (changes.rtspSettingsUpdated)
            {
                // update the licence track
                logic.licenceLogic().setStreamingEnabled(logic.getSettings().isRtspServerEnabled());

                // Three cases. A running server that is now disabled or unlicensed is stopped. A
                // running server whose port changed is restarted. A stopped server that is now
                // allowed is started. Any other RTSP settings change leaves a running server
                // alone.
                if (rtspEnabled)
                {
                    if (!logic.getSettings().isRtspServerEnabledAndLicensed())
                    {
                        shutdownRTSPServer();
                    }
                    else if (rtspPort != logic.getSettings().getRtspPort())
                    {
                        shutdownRTSPServer();
                        startRTSPServer();
                    }
                }
                else
                {
                    if (logic.getSettings().isRtspServerEnabledAndLicensed())
                    {
                        startRTSPServer();
                    }
                }
            }
        }
    }

    private void addSystemWarning(Warning.WarningCode warningCode, String serviceName, UiBundle.MessageFormatArgs title, UiBundle.MessageFormatArgs description)
    {
        // Title and description are formatted with the server bundle only for the log line. The
        // warning itself keeps the unformatted arguments.
        LOG.error("raiseSystemWarning: %s, %s, %s, %s", warningCode, serviceName, this.logic.getServerBundle().formatString(title), this.logic.getServerBundle().formatString(description));
        RTSPServerWarning failure = new RTSPServerWarning(warningCode, serviceName, title, description);
        this.logic.addWarning(failure);
    }

    private void clearSystemWarning(Warning.WarningCode warningCode, String serviceName)
    {
        // Only the code and service name are supplied; title and description are null.
        RTSPServerWarning failure = new RTSPServerWarning(warningCode, serviceName, null, null);
        this.logic.clearWarning(failure);
    }
}
