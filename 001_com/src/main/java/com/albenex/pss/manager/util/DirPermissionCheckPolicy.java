/*
 * Choices for how directory permissions are checked and fixed; IGNORE_ALL performs no checks at
 * all.
 */
package com.albenex.pss.manager.util;

public enum DirPermissionCheckPolicy {
    SECURE_FIX_MINOR,

    SECURE_FIX_ALL,

    BEST_EFFORT_FIX_ALL,

    /** No checks performed
     */
    IGNORE_ALL
}
