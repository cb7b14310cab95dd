/*
 * Source of a location fix; gps is the only value.
 */
package com.albenex.pss.manager.logic.ccaware.model.event;

public enum SourceType {
    gps
}
