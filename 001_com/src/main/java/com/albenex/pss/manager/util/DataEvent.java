/*
 * Names the kind of change a data notification reports: addition, removal or update.
 */
package com.albenex.pss.manager.util;

public enum DataEvent {
    add, remove, update
}
