/*
 * Builds the message hidden in a file by joining the object id, the username and the time from the
 * injected clock with underscores, after rejecting an empty username with
 * IllegalArgumentException.
 */
package com.albenex.pss.manager.logic.steganography;

import com.albenex.pss.util.StringUtil;

import java.time.Clock;
import java.time.ZonedDateTime;

public class DefaultSteganographyMessageProvider implements SteganographyMessageProvider {

    private final Clock clock;

    public DefaultSteganographyMessageProvider(Clock clock) {
        this.clock = clock;
    }

    @Override
    public String execute(String steganographiedObjectId, String username) {
        validateUsername(username);
        // The time is printed in offset form, so it carries the clock's zone offset.
        return String.format("%s_%s_%s", steganographiedObjectId, username, ZonedDateTime.now(clock).toOffsetDateTime());
    }

    private void validateUsername(String username) {
        if (StringUtil.isEmpty(username)) {
            throw new IllegalArgumentException("Username is mandatory for steganography");
        }
    }
}
