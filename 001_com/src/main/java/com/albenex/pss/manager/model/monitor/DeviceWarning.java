/*
 * Marker interface grouping warnings that concern a single device.
 */
package com.albenex.pss.manager.model.monitor;

public interface DeviceWarning extends Warning {
}
