/*
 * Simulates device movement for testing. start launches a daemon thread that, about every 2
 * seconds, walks the supplied devices and skips forgotten ones, those that disallow mock movement,
 * and those whose notes lack the device filter text. For each remaining device it sets an alert
 * level, a random-walk position and a mock stream availability chosen by the second notes filter.
 * Positions live in a static map keyed by device id, shared by all instances, so a restarted mover
 * continues from the last positions. A local constant turns off cycling through canned GPIO
 * states, so alert levels stay NONE. stop clears the running flag and waits for the thread to end.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.tvm.TvmEventSeverity;
import com.albenex.pss.manager.webserver.api.dto.DeviceGpioAdto;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

public class MockDeviceMover
{
    private static final Log LOG = Log.makeLog();
    /**
     * This map is static and synchronized, so it outlives instances and may be reached from
     * several mover threads.
     */
    private static Map<String, MockMovementInfo> mockMovementData = Collections.synchronizedMap(new HashMap<>());

    private Supplier<Iterable<DeviceController>> deviceSupplier;
    private final String deviceFilter;
    private final String streamAvailFilter;
    /**
     * The atomic flag lets stop, on another thread, end the loop between devices.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private Thread thread;

    public MockDeviceMover(Supplier<Iterable<DeviceController>> deviceSupplier,
                           String deviceFilter,
                           String streamAvailFilter)
    {
        this.deviceSupplier = deviceSupplier;
        this.deviceFilter = deviceFilter;
        this.streamAvailFilter = streamAvailFilter;
    }

    public void start() {
        this.running.set(true);
        LOG.info("MockDeviceMover starting");
        // Because this is false, mockGpioStates is null, no GPIO states are set and every device
        // gets DeviceAlertLevel.NONE.
        final boolean USE_MOCK_GPIO_STATES = false;
        this.thread = new Thread(() -> {

            final List<DeviceGpioAdto> [] mockGpioStates = USE_MOCK_GPIO_STATES ? createMockGpioStates() : null;

            while (this.running.get()) {
                Date now = new Date();
                int nUpdates = 0;
                for (DeviceController dc : this.deviceSupplier.get()) {
                    // The flag is checked per device, so stop takes effect in the middle of a pass
                    // instead of after the whole list.
                    if (!running.get()) {
                        break;
                    }
                    // An empty device filter matches every device.
                    if (dc.isForgotten()
                        || !dc.allowMockMovement()
                        || (StringUtil.isNotEmpty(deviceFilter) && !StringUtil.containsIgnoreCase(dc.getNotes(), deviceFilter))
                        )
                    {
                        continue;
                    }
                    nUpdates += 1;

                    DeviceAlertLevel level = DeviceAlertLevel.NONE;
                    if (mockGpioStates != null) {
                        // The index moves every 3 seconds through the 9 entries; for example 30000
                        // ms gives 10 % 9 = 1.
                        final int mockGpioStateEntryIndex = (int) (System.currentTimeMillis() / 3000 % mockGpioStates.length);
                        dc.setGpioStates(mockGpioStates[mockGpioStateEntryIndex]);
                        // Any SEVERE state gives HIGH. ALERT gives LOW only while the level is
                        // still NONE, so HIGH is never lowered, and a later SEVERE still raises
                        // LOW to HIGH.
                        for (DeviceGpioAdto gpio : mockGpioStates[mockGpioStateEntryIndex]) {
                            if (gpio.severity == TvmEventSeverity.SEVERE) {
                                level = DeviceAlertLevel.HIGH;
                            } else if (level == DeviceAlertLevel.NONE && gpio.severity == TvmEventSeverity.ALERT) {
                                level = DeviceAlertLevel.LOW;
                            }
                        }
                    }
                    dc.setAlertLevel(level);

                    MockMovementInfo info = mockMovementData.get(dc.getDid());
                    // These are the fixed starting coordinates, used only for a device's first
                    // fix.
                    double lat = 55.95787;
                    double lon = -3.18706;
                    if (info == null) {
                        mockMovementData.put(dc.getDid(), info = new MockMovementInfo());
                        // The starting heading is a random whole number of degrees from 0 to 359.
                        info.angle = (int) (Math.random() * 360);
                        info.entry = new GeoFixEntryAdto(lat, lon, null, null, now);
                    } else {
                        long interval = now.getTime() - info.entry.timeStamp.getTime();
                        // The step grows with elapsed time at 1e-7 degrees per ms, capped at 60 s.
                        // A 2000 ms gap gives 0.0002 degrees and any gap of 60 s or more gives
                        // 0.006.
                        double stepPerTick = 0.00000001 * Math.min(interval, 60000) * 10;
                        lat = info.entry.lat;
                        lon = info.entry.lng;
                        // The chance starts at 0, so the first move never turns. After a turn it
                        // resets to 0, the next tick raises it to 0.1, and then it grows by 10%
                        // per tick (0.11, 0.121, and so on) up to 0.99.
                        boolean changeDirection = Math.random() < info.chanceOfChange;
                        if (changeDirection) {
                            info.angle = (int) (Math.random() * 360);
                            info.chanceOfChange = 0;
                        } else {
                            info.chanceOfChange = Math.min(0.99, Math.max(0.1, info.chanceOfChange * 1.1));
                        }
                        // Sine drives latitude and cosine drives longitude, so an angle of 0 moves
                        // due east and 90 due north.
                        double dLat = stepPerTick * Math.sin(Math.toRadians(info.angle));
                        double dLon = stepPerTick * Math.cos(Math.toRadians(info.angle));

                        // Java's remainder keeps the sign, so a latitude of 90.0001 becomes 0.0001
                        // rather than wrapping past the pole.
                        lat = (lat + dLat) % 90;
                        lon = (lon + dLon) % 180;
                        info.entry = new GeoFixEntryAdto(lat, lon, null, null, now);
                    }

                    // An empty stream filter gives every device WS availability; otherwise only
                    // devices whose notes match get it.
                    DeviceStreamAvailability sa = (StringUtil.isEmpty(streamAvailFilter) || StringUtil.containsIgnoreCase(dc.getNotes(), streamAvailFilter))
                        ? DeviceStreamAvailability.WS
                        : DeviceStreamAvailability.NONE;

                    dc.setMockStreamAvailability(sa);
                    dc.setCurrentGeoFix(info.entry, true);
                    // Yielding between devices gives other threads a chance to run during long
                    // passes.
                    Thread.yield();
                }
                long timeTaken = System.currentTimeMillis() - now.getTime();

                LOG.trace("MockLoc: created/updated %s entries in %sms", nUpdates, timeTaken);

                // Aims for a 2-second cycle. A 300 ms pass sleeps 1700 ms, and any pass taking
                // 1999 ms or more starts again at once.
                long timeToNextUpdate = 2000 - timeTaken;
                if (timeToNextUpdate > 1) {
                    try {
                        Thread.sleep(timeToNextUpdate);
                    } catch (InterruptedException e) {
                        // The interrupt status is restored, and the loop keeps running until stop
                        // clears the flag.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }, "mockDeviceMover");
        // As a daemon, the thread does not keep the JVM alive on shutdown.
        this.thread.setDaemon(true);
        this.thread.start();
    }

    /**
     * Builds all 9 pairs of the three wine severities and the three cheese severities, in INFO,
     * ALERT, SEVERE order.
     */
    private List<DeviceGpioAdto>[] createMockGpioStates() {
        DeviceGpioAdto fakeWine1 = new DeviceGpioAdto();
        fakeWine1.state = "Wine";
        fakeWine1.description = "Plenty of Wine";
        fakeWine1.severity = TvmEventSeverity.INFO;

        DeviceGpioAdto fakeWine2 = new DeviceGpioAdto();
        fakeWine2.state = "Wine";
        fakeWine2.description = "Wine supplies running low";
        fakeWine2.severity = TvmEventSeverity.ALERT;

        DeviceGpioAdto fakeWine3 = new DeviceGpioAdto();
        fakeWine3.state = "Wine";
        fakeWine3.description = "There is no Wine!";
        fakeWine3.severity = TvmEventSeverity.SEVERE;

        DeviceGpioAdto fakeCheese1 = new DeviceGpioAdto();
        fakeCheese1.state = "Cheese";
        fakeCheese1.description = "Lots of lovely cheese";
        fakeCheese1.severity = TvmEventSeverity.INFO;

        DeviceGpioAdto fakeCheese2 = new DeviceGpioAdto();
        fakeCheese2.state = "Cheese";
        fakeCheese2.description = "Someone is eating the cheese";
        fakeCheese2.severity = TvmEventSeverity.ALERT;

        DeviceGpioAdto fakeCheese3 = new DeviceGpioAdto();
        fakeCheese3.state = "Cheese";
        fakeCheese3.description = "There's no cheese left, Grommet!";
        fakeCheese3.severity = TvmEventSeverity.SEVERE;

        return
            new List [] {
                Arrays.asList(new DeviceGpioAdto[] {fakeWine1, fakeCheese1}), Arrays.asList(new DeviceGpioAdto[] {fakeWine1, fakeCheese2}), Arrays.asList(new DeviceGpioAdto[] {fakeWine1, fakeCheese3}),
                Arrays.asList(new DeviceGpioAdto[] {fakeWine2, fakeCheese1}), Arrays.asList(new DeviceGpioAdto[] {fakeWine2, fakeCheese2}), Arrays.asList(new DeviceGpioAdto[] {fakeWine2, fakeCheese3}),
                Arrays.asList(new DeviceGpioAdto[] {fakeWine3, fakeCheese1}), Arrays.asList(new DeviceGpioAdto[] {fakeWine3, fakeCheese2}), Arrays.asList(new DeviceGpioAdto[] {fakeWine3, fakeCheese3}),
           };
    }

    /**
     * This blocks until the thread exits, which can include the rest of its up-to-2-second sleep.
     * If start was never called, it returns at once.
     */
    public void stop() {
        this.running.set(false);
        if (this.thread != null) {
            try {
                this.thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Holds the per-device random-walk state: heading in degrees, the current chance of turning
     * and the last generated fix.
     */
    private static class MockMovementInfo {
        public int angle;
        public double chanceOfChange = 0;
        public GeoFixEntryAdto entry;
    }
}
