/*
 * Sort orders for video file lists: start time descending or ascending, or download time
 * descending.
 */
package com.albenex.pss.manager.model;

public enum VideoFileSortOrder {
    STARTTIME_DESC,
    STARTTIME_ASC,
    DOWNLOADTIME_DESC
}
