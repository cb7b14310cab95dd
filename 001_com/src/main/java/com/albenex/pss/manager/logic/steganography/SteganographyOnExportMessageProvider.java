/*
 * Builds a message of object id, username and the current time from the injected clock, joined by
 * underscores, after rejecting an empty username.
 */
package com.albenex.pss.manager.logic.steganography;

import com.albenex.pss.util.StringUtil;

import java.time.Clock;
import java.time.ZonedDateTime;

public class SteganographyOnExportMessageProvider implements SteganographyMessageProvider {

    private final Clock clock;

    public SteganographyOnExportMessageProvider(Clock clock) {
        this.clock = clock;
    }

    @Override
    public String execute(String steganographiedObjectId, String username) {
        validateUsername(username);
        // The clock's zone sets the offset printed at the end, and a fixed clock makes the whole
        // string repeatable.
        return String.format("%s_%s_%s", steganographiedObjectId, username, ZonedDateTime.now(clock).toOffsetDateTime());
    }

    private void validateUsername(String username) {
        if (StringUtil.isEmpty(username)) {
            throw new IllegalArgumentException("Username is mandatory for steganography");
        }
    }

}
