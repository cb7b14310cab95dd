/*
 * Names the two ways a downloaded file can map to the file that is stored.
 */
package com.albenex.pss.manager.model;

public enum DownloadedToStoredFileMapping
{
    IDENTICAL,
    MDAT,
}
