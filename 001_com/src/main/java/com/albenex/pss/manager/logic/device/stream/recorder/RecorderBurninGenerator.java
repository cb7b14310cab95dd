/*
 * Produces the burn-in subtitle text for a given moment.
 */
package com.albenex.pss.manager.logic.device.stream.recorder;

import java.time.Instant;

public interface RecorderBurninGenerator
    {
    String getBurninText(Instant dateTime);
    }
