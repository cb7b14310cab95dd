/*
 * Checks that an eh05 removed and added again under the same path, before the pool's queued
 * removal has run, is still the controller the manager returns once that task runs. The manager
 * and both controllers share one single-thread pool, so the test can take the queued work from its
 * queue.
 */
package com.albenex.pss.discovery.device;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.withSettings;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DeviceManagerTest {

    private final ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1);

    @AfterEach
    void tearDown() {
        pool.shutdownNow();
    }

    private DeviceController eh05() {
        Device device = new Device(Device.DeviceType.eh05, "EH05-0001", "/dev/eh05-1", true);
        // Partial mock: the real BaseDeviceController constructor runs with this device and the
        // shared pool, and every unstubbed method runs its real code.
        return mock(BaseDeviceController.class,
                    withSettings().useConstructor(device, pool).defaultAnswer(CALLS_REAL_METHODS));
    }

    @Test
    void anEh05ThatReconnectsWithinFiveSecondsKeepsItsNewController() {
        DeviceManager manager = new DeviceManager(pool);
        manager.addDevice(eh05());
        manager.removeDevice("/dev/eh05-1");
        DeviceController reconnected = eh05();
        manager.addDevice(reconnected);

        // Runs the five-second removal now.
        for (Runnable task : pool.getQueue()) {
            // Each task runs on the test thread and stays in the queue; shutdownNow in tearDown
            // discards it, so nothing runs twice.
            task.run();
        }

        assertSame(reconnected, manager.getDeviceByPath("/dev/eh05-1"));
    }
}
