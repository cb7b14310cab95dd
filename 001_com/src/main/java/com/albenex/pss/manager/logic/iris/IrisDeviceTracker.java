/*
 * Forwards each device's geo position to Iris, throttled per device. deviceUpdated keeps the last
 * sent coordinates and time in a concurrent map keyed by display id and decides whether to send.
 * It then hands the HTTP call to the shared executor, which reads the token from the TokenManager
 * and calls IrisService.sendPosition. An authentication failure asks the TokenManager to reset its
 * token.
 */
package com.albenex.pss.manager.logic.iris;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.iris.dto.Device;
import com.albenex.pss.manager.logic.iris.http.IrisAuthException;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.util.Log;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

public class IrisDeviceTracker implements PssServerListener.DeviceListener {

    private static final Log LOG = Log.makeLog();

    /**
     * Holds one entry per display id; this class only adds entries.
     */
    Map<String, DeviceLocation> devices = new ConcurrentHashMap<>();
    IrisLogic logic;
    ScheduledExecutorService executor;
    int locationMinUpdateSecs;

    public IrisDeviceTracker(IrisLogic logic, ScheduledExecutorService executor) {
        this.logic = logic;
        this.executor = executor;
        locationMinUpdateSecs = logic.getConfiguration().locationMinUpdateSecs;
    }

    @Override
    public void deviceUpdated(DeviceController controller) {
        String deviceId = controller.getDisplayId();
        GeoFixEntryAdto fix = controller.getCurrentGeoFix();

        if (fix == null) {
            return;
        }

        // A new entry starts with the fix's coordinates but no lastUpdate, so the first fix always
        // passes the test below.
        DeviceLocation device = devices.computeIfAbsent(deviceId, d -> new DeviceLocation(deviceId, fix.lat, fix.lng));
        // With locationMinUpdateSecs 30, a moved fix 40 s after the last send is sent, one 20 s
        // after is skipped, and an unmoved fix is skipped at any age, because && binds tighter
        // than ||.
        Instant lastUpdated = device.lastUpdate;

        // Send position update on the first fix, or once the minimum interval has passed and the position has changed
        if ((lastUpdated == null) ||
                (Duration.between(lastUpdated, Instant.now()).getSeconds() >= locationMinUpdateSecs) &&
                (device.lat != fix.lat || device.lng != fix.lng)) {
            device.update(fix.lat, fix.lng, Instant.now());

            // Send update to Iris
            executor.execute(() -> {
                // The entry is re-read when the task runs, so it sends the latest stored
                // coordinates, which may be newer than those that queued this task.
                DeviceLocation latestDevice = devices.get(deviceId);
                String token = logic.tokenManager().getAccessToken();
                // A null token (not yet acquired, failed or just reset) skips this send, and
                // lastUpdate is already set, so the next send needs the interval to pass and the
                // device to move again.
                if (token != null) {
                    logic.irisService().sendPosition(
                            new Device(deviceId, latestDevice.lat, latestDevice.lng),
                            token,
                            res -> {
                                if (res.failed()) {
                                    if (res.cause() instanceof IrisAuthException) {
                                        // tokenReset drops the cached token and logs in again, at
                                        // most once per 60 s.
                                        logic.tokenManager().tokenReset();
                                    }
                                    LOG.error(res.cause(), "Problem sending position to Iris for device %s", deviceId);
                                }
                                else {
                                    LOG.trace("Successfully updated Iris position for %s", deviceId);
                                }
                            });
                }
                else {
                    LOG.info("No Iris access token for device update : %s", deviceId);
                }
            });
        }
    }

    static class DeviceLocation {

        public String deviceId;
        public double lat;
        public double lng;
        public Instant lastUpdate;

        public DeviceLocation(String deviceId, double lat, double lng) {
            this.deviceId = deviceId;
            this.lat = lat;
            this.lng = lng;
        }

        /**
         * Synchronized so the three fields change together under the entry's lock.
         */
        public synchronized void update(double lat, double lng, Instant time) {
            this.lat = lat;
            this.lng = lng;
            this.lastUpdate = time;
        }
    }
}
