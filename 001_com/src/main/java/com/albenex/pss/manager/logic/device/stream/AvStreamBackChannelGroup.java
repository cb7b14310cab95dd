/*
 * Lets one caller at a time send a stream over a device's back channel, and publishes whether that
 * is possible. attachStream takes a one-permit semaphore, asks the controller to install the
 * stream, and returns a token whose release undoes both. Device availability from the controller
 * and permit state from attach and release feed a status combiner, which calls
 * fireAvailabilityUpdated only when the combined status changes.
 */
package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamPassiveAvStream;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class AvStreamBackChannelGroup {

    private static final Log LOG = Log.makeLog();

    private static final int MAX_PRODUCER_STREAMS = 1;

    private final DeviceAvStreamController controller;

    /**
     * Used as a try-lock: with one permit, a second attach fails until the first token is
     * released.
     */
    private final Semaphore mutex = new Semaphore(MAX_PRODUCER_STREAMS);

    private final AvStreamBackChannelGroupStatusCombiner availabilityStatusCombiner;

    private final List<AvStreamConsumerListener> streamAvailabilityListeners = new ArrayList<>();

    public AvStreamBackChannelGroup(DeviceAvStreamController controller) {
        this.controller = controller;
        this.availabilityStatusCombiner = new AvStreamBackChannelGroupStatusCombiner(true, this::fireAvailabilityUpdated);
        controller.addBackChannelAvailabilityListener(availabilityStatusCombiner::updateDeviceAvailability);
    }

    public AvStreamGroupTalkToken attachStream(AvStream stream) {
        boolean permit = mutex.tryAcquire();
        String failure;
        if (permit) {
            // A null token means the controller refused the stream, so the permit just taken is
            // handed back below.
            AlbenexStreamPassiveAvStream.AlbenexStreamBackStreamToken token = controller.setAudioBackStream(stream);
            if (token != null) {
                availabilityStatusCombiner.updateAvailablePermits(false);
                // Releases the controller token, then the permit, then reports permits free, so
                // AVAILABLE is only reported once the semaphore can be taken again.
                return () -> {
                    token.release();
                    mutex.release();
                    availabilityStatusCombiner.updateAvailablePermits(true);
                };
            } else {
                mutex.release();
                failure = "unavailable";
            }
        } else {
            failure = "no permits";
        }
        LOG.info("unable to attach to back channel stream: " + failure);
        return null;
    }

    public void addAvailabilityListener(AvStreamConsumerListener listener) {
        synchronized (streamAvailabilityListeners) {
            streamAvailabilityListeners.add(listener);
        }
    }

    public void removeAvailabilityListener(AvStreamConsumerListener listener) {
        synchronized (streamAvailabilityListeners) {
            streamAvailabilityListeners.remove(listener);
        }
    }

    private void fireAvailabilityUpdated(AvStreamConsumerAvailability availability) {
        // Notifies a copy, so a listener may add or remove listeners while being called.
        ArrayList<AvStreamConsumerListener> listeners = new ArrayList<>(streamAvailabilityListeners);
        listeners.forEach(l -> l.consumerAvailabilityChanged(availability));
    }

    public AvStreamConsumerAvailability getAvailability() {
        return availabilityStatusCombiner.getReportedStatus();
    }
}
