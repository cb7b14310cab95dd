/*
 * Outcomes of starting and monitoring a proxy server, each carrying its process exit code.
 */
package com.albenex.fips;

import java.util.stream.Stream;

enum StartResult {
    SUCCESS(0),
    SERVER_START_ERROR(1),
    SSL_CONFIG_ERROR(2),
    BAD_CONFIG(3),
    UNKNOWN_ERROR(4),
    PORT_BINDING_ERROR(5);

    final int exitCode;

    StartResult(int exitCode) {
        this.exitCode = exitCode;
    }

    static StartResult forCode(int code) {
        // Codes with no match map to UNKNOWN_ERROR.
        return Stream.of(StartResult.values()).filter(c -> c.exitCode == code).findFirst().orElse(UNKNOWN_ERROR);
    }

}
