/*
 * Tracks which devices are live streaming and hands out live-view and location links for them. On
 * the DB core, a device listener sees each device update, flips that device's StreamingState on
 * start and stop, refreshes both link types with a long timeout on start and a short one on stop,
 * and fires stream events. The URL getters read that state and reuse or create links for the
 * anonymous audit user; initialise must run before them.
 */
package com.albenex.pss.manager.logic.streaming;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.PssServerListener.DeviceListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.TemporaryAccessUrl.AccessUrlType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;

import java.util.HashMap;

public class StreamingLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    /**
     * Filled only by the listener, with one entry per controller seen; on other nodes it stays
     * empty, so their URL getters return null.
     */
    private HashMap<DeviceController, StreamingState> streamingDevices = new HashMap<>();
    private DeviceUpdateListener deviceUpdateListener;
    private long liveViewLinkActiveTimeout;
    private long liveViewLinkInactiveTimeout;
    /**
     * Audit user the links are issued for; stays null when no anonymous access audit user is
     * configured.
     */
    private AuditUser anonAuditUser;

    public StreamingLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    public void initialise() {
        var messageWaitTime = getInitSettings().getNotificationsWaitTime();

        // 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
        liveViewLinkActiveTimeout = 30 * 24 * 60 * 60 * 1000L;
        // The notification wait time times 1000 plus 5000 ms, so a setting of 10 gives 15,000 ms
        // of link life after a stream stops.
        liveViewLinkInactiveTimeout = messageWaitTime * 1000L + 5000L;

        if (logic.gridLogic().isDbCore()) {
            LOG.info("Initialising Streaming Logic.");
            deviceUpdateListener = new DeviceUpdateListener();
            logic.addServerListener(deviceUpdateListener);
        }
        initAnonAuditUser();
    }

    void initAnonAuditUser() {
        // The context is committed even when no audit user is configured, and closed by the
        // try-with-resources.
        try (var ctxt = logic.getOuterContext(false)) {
            var anonAccessAuditUser = getInitSettings().getAnonAccessAuditUser();
            if (anonAccessAuditUser != null) {
                var pssUser = PssUserOrGroup.user(Credentials.forAppUser(anonAccessAuditUser), null);
                anonAuditUser = ctxt.db.auditUsers.findOrCreate(pssUser, null);
            }
            ctxt.commit();
        }
    }

    public void shutdown() {
        // Later calls to the getters would fail with a NullPointerException, so this must be the
        // last call.
        streamingDevices = null;
        if (deviceUpdateListener != null) {
            logic.removeServerListener(deviceUpdateListener);
        }
    }

    public StreamingState getStreamingState(DeviceController controller) {
        return streamingDevices.get(controller);
    }

    public String getStreamUrl(DeviceController controller) {
        var state = getStreamingState(controller);
        if (state != null && state.streaming) {
            // Reuses the stored link if any; otherwise creates one valid for the long active
            // timeout, then passes /access/ plus its path to the web server controller to form the
            // URI.
            var url = logic.ephemeralAccessUrlStore().getForController(controller, AccessUrlType.LIVE_VIEW, anonAuditUser);
            if (url == null) {
                url = logic.ephemeralAccessUrlStore().createUrl(AccessUrlType.LIVE_VIEW,
                        controller.getDevice(), anonAuditUser, liveViewLinkActiveTimeout);
            }
            return logic.getWebServerController().getServerUri("/access/" + url.getUrlPath());
        }
        return null;
    }

    public String getLocationUrl(DeviceController controller) {
        var state = getStreamingState(controller);
        if (state != null && state.streaming) {
            // Same as getStreamUrl but for the location live-view link type.
            var url = logic.ephemeralAccessUrlStore().getForController(controller, AccessUrlType.LOCATION_LIVE_VIEW, anonAuditUser);
            if (url == null) {
                url = logic.ephemeralAccessUrlStore().createUrl(AccessUrlType.LOCATION_LIVE_VIEW,
                        controller.getDevice(), anonAuditUser, liveViewLinkActiveTimeout);
            }
            return logic.getWebServerController().getServerUri("/access/" + url.getUrlPath());
        }
        return null;
    }

    public TemporaryAccessUrl getTemporaryAccessUrlForPath(String urlPath) {
        return logic.ephemeralAccessUrlStore().getForPath(urlPath);
    }

    public String createAuthTokenForAccessUrl(TemporaryAccessUrl accessUrl) {
        return logic.ephemeralAccessUrlStore().createAuthToken(accessUrl);
    }

    public boolean hasActiveStreamUrl(DeviceController controller) {
        // Checks only for a stored live-view link, not whether the device is streaming now.
        var url = logic.ephemeralAccessUrlStore().getForController(controller, AccessUrlType.LIVE_VIEW, anonAuditUser);
        return url != null;
    }

    /**
     * Device Listener Class
     */
    private class DeviceUpdateListener implements DeviceListener {
        @Override
        public void deviceUpdated(DeviceController controller) {
            // State is created on first sight of a controller, with streaming false and both
            // timestamps zero.
            var state = streamingDevices.get(controller);
            if (state == null) {
                streamingDevices.put(controller, state = new StreamingState());
            }

            if (controller.canLiveStream()) {
                // Start is handled only when not streaming and the last stop is not before the
                // last start; a new state (both zero) passes. Links are refreshed before the state
                // flips and the event fires.
                if (!state.streaming && state.lastStreamingStopped >= state.lastStreamingStarted) {
                    // stream start
                    logic.ephemeralAccessUrlStore().checkAndRefreshLinks(controller.getDevice(), AccessUrlType.LIVE_VIEW, anonAuditUser, liveViewLinkActiveTimeout);
                    logic.ephemeralAccessUrlStore().checkAndRefreshLinks(controller.getDevice(), AccessUrlType.LOCATION_LIVE_VIEW, anonAuditUser, liveViewLinkActiveTimeout);
                    state.streamingStart();
                    LOG.info("Device '%s' started streaming", controller.getDevice().getDisplayId());
                    listeners.fireDeviceStreamStarted(controller);
                }
            } else {
                // Stop is handled only on a live stream whose start is later than its last stop,
                // cutting both links down to the inactive timeout.
                if (state.streaming && state.lastStreamingStarted > state.lastStreamingStopped) {
                    // stream stop
                    logic.ephemeralAccessUrlStore().checkAndRefreshLinks(controller.getDevice(), AccessUrlType.LIVE_VIEW, anonAuditUser, liveViewLinkInactiveTimeout);
                    logic.ephemeralAccessUrlStore().checkAndRefreshLinks(controller.getDevice(), AccessUrlType.LOCATION_LIVE_VIEW, anonAuditUser, liveViewLinkInactiveTimeout);
                    state.streamingStop();
                    LOG.info("Device '%s' stopped streaming", controller.getDevice().getDisplayId());
                    listeners.fireDeviceStreamStopped(controller);
                }
            }
        }
    }
}
