/*
 * Single-method callback through which a back-channel group reports changed availability.
 */
package com.albenex.pss.manager.logic.device.stream;

public interface AvStreamConsumerListener {

    void consumerAvailabilityChanged(AvStreamConsumerAvailability availability);

}
