/*
 * Lists the output formats for audit logs and parses them from text.
 */
package com.albenex.pss.manager.webserver.api;

import java.util.Optional;

public enum AuditLogsPresentationType{CSV,PDF,UI_PRESENTATION;

    /**
     * Matching ignores case: "csv" gives CSV, while "xml" gives an empty Optional.
     */
    public static Optional<AuditLogsPresentationType> forValue(String format) {
        try {
            return Optional.of(AuditLogsPresentationType.valueOf(format.toUpperCase()));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}
