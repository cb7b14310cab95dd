package com.albenex.pss.manager.rfid.adto;

/**
 * Outcome of an RFID card event.
 */
public enum RfidState {
    // Scan was ok device should remain in locked state.
    SUCCESS,

    // Scan was unsuccessful device can not be locked
    FAIL,

    // Card was removed and device can be locked
    REMOVED,

    // Card was returned to RFID reader
    RETURNED
}
