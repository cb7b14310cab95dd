/*
 * Merges device availability and whether a back-channel permit is free into one status, and pushes
 * it to a consumer only when it changes. Each update method writes its input and computes the
 * status under the object's lock, then calls the consumer outside it. The result is AVAILABLE only
 * when the device is AVAILABLE and a permit is free, UNAVAILABLE when the device is AVAILABLE but
 * no permit is free, and UNSUPPORTED for every other device state.
 */
package com.albenex.pss.manager.logic.device.stream;

import java.util.function.Consumer;

/**
 * Combiner class for device availability and available permits in a back channel
 * audio controller.
 */
class AvStreamBackChannelGroupStatusCombiner {

    private final Consumer<AvStreamConsumerAvailability> consumer;

    private AvStreamConsumerAvailability deviceAvailability = AvStreamConsumerAvailability.UNAVAILABLE;

    private boolean haveAvailablePermits;

    private AvStreamConsumerAvailability reportedStatus = AvStreamConsumerAvailability.UNAVAILABLE;

    AvStreamBackChannelGroupStatusCombiner(boolean start, Consumer<AvStreamConsumerAvailability> consumer) {
        haveAvailablePermits = start;
        this.consumer = consumer;
    }

    void updateAvailablePermits(boolean haveAvailablePermits) {
        AvStreamConsumerAvailability updatedStatus;
        synchronized (this) {
            this.haveAvailablePermits = haveAvailablePermits;
            updatedStatus = computeUpdatedStatusIfRequired();
        }
        // Null means the status did not change, so nothing is fired.
        if (updatedStatus != null) {
            consumer.accept(updatedStatus);
        }
    }

    void updateDeviceAvailability(AvStreamConsumerAvailability deviceAvailability) {
        AvStreamConsumerAvailability updatedStatus;
        synchronized (this) {
            this.deviceAvailability = deviceAvailability;
            updatedStatus = computeUpdatedStatusIfRequired();
        }
        if (updatedStatus != null) {
            consumer.accept(updatedStatus);
        }
    }

    private AvStreamConsumerAvailability computeUpdatedStatusIfRequired() {
        // Example: device UNAVAILABLE with permits free gives UNSUPPORTED, because any device
        // state other than AVAILABLE keeps this default.
        AvStreamConsumerAvailability computedStatus = AvStreamConsumerAvailability.UNSUPPORTED;
        if (deviceAvailability == AvStreamConsumerAvailability.AVAILABLE) {
            computedStatus = haveAvailablePermits ? AvStreamConsumerAvailability.AVAILABLE : AvStreamConsumerAvailability.UNAVAILABLE;
        }
        // Only a change is reported, so repeated equal inputs produce no callback.
        if (computedStatus != reportedStatus) {
            reportedStatus = computedStatus;
            return computedStatus;
        } else {
            return null;
        }
    }

    public AvStreamConsumerAvailability getReportedStatus() {
        return reportedStatus;
    }

}
