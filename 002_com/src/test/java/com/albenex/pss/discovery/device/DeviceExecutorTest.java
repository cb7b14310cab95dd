/*
 * Checks the two promises of DeviceExecutor on a real 8-thread scheduled pool: tasks given to one
 * device run one at a time in submission order, and a scheduled task waits behind a task that is
 * still running. The pool is stopped after each test.
 */
package com.albenex.pss.discovery.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DeviceExecutorTest {

    /**
     * Eight threads give tasks room to overlap, so only DeviceExecutor's own queuing keeps them
     * apart.
     */
    private final ScheduledExecutorService pool = new ScheduledThreadPoolExecutor(8);

    @AfterEach
    void tearDown() {
        pool.shutdownNow();
    }

    @Test
    void runsOneDevicesTasksOneAtATimeInOrder() throws Exception {
        DeviceExecutor executor = new DeviceExecutor("00:c0:d4:07:12:34", pool);
        List<Integer> order = new ArrayList<>();
        // running counts tasks under way at once; any task that finds another already running adds
        // to overlaps, which must stay 0.
        AtomicInteger running = new AtomicInteger();
        AtomicInteger overlaps = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(50);
        for (int i = 0; i < 50; i++) {
            final int n = i;
            executor.execute(() -> {
                if (running.incrementAndGet() > 1) {
                    overlaps.incrementAndGet();
                }
                try {
                    // Sleeps of 0, 1 or 2 ms vary each task's length, so finishing in order does
                    // not come from equal timing.
                    Thread.sleep(n % 3);
                    // Task 10 throws after its finally has recorded it. DeviceExecutor logs the
                    // failure and moves on, so tasks 11 to 49 must still run.
                    if (n == 10) {
                        throw new IllegalStateException("task fails");
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    synchronized (order) {
                        order.add(n);
                    }
                    running.decrementAndGet();
                    done.countDown();
                }
            });
        }
        // All 50 must finish within 10 seconds; a queue stalled by the failing task would fail
        // here.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(0, overlaps.get());
        for (int i = 0; i < 50; i++) {
            assertEquals(i, order.get(i));
        }
    }

    @Test
    void scheduledTasksWaitForTheDevicesRunningTask() throws Exception {
        DeviceExecutor executor = new DeviceExecutor("00:c0:d4:07:12:34", pool);
        CountDownLatch release = new CountDownLatch(1);
        List<String> order = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(2);
        executor.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (order) {
                order.add("long");
            }
            done.countDown();
        });
        // Falls due after 10 ms while the first task is still blocked on release, so it can only
        // join the device's queue.
        executor.schedule(() -> {
            synchronized (order) {
                order.add("scheduled");
            }
            done.countDown();
        }, 10, TimeUnit.MILLISECONDS);
        // 200 ms is well past the 10 ms delay, so an empty list shows the scheduled task waited
        // instead of running beside the blocked one.
        Thread.sleep(200);
        synchronized (order) {
            assertTrue(order.isEmpty());
        }
        release.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Once released, the long task finishes first and the scheduled task runs after it.
        assertEquals(List.of("long", "scheduled"), order);
    }
}
