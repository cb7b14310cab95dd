/*
 * Three severity levels. Configuration text is matched to these names case-insensitively.
 */
package com.albenex.pss.manager.logic.tvm;

public enum TvmEventSeverity
{
    INFO,
    ALERT,
    SEVERE
}
