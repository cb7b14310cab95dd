/*
 * Names the three vault service kinds: upload, tags and search.
 */
package com.albenex.pss.manager.logic.ccvault.monitor;

public enum CCVaultServiceType {
    UPLOAD,
    TAGS,
    SEARCH;
}
