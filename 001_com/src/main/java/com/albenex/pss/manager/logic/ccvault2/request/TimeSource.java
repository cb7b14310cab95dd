/*
 * Tells which source supplied a FileLocation's timestamp: GPS or CELLULAR.
 */
package com.albenex.pss.manager.logic.ccvault2.request;

public enum TimeSource {
    GPS,
    CELLULAR
}
