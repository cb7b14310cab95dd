/*
 * Reports free storage as a single byte count.
 */
package com.albenex.pss.manager.logic.ccvault.request;

public class Storage {

    public long bytesAvailable;
}
