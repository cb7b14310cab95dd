/*
 * Pairs an error kind (unsupported, or too few sessions) with a list of log lines, and toString
 * prints both, formatting the log through StringUtil.cList.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.util.StringUtil;

import java.util.List;

public class HardwareAccelerationError {
    public enum HardwareAccelerationErrorType {
        UNSUPPORTED,
        NOT_ENOUGH_SESSIONS,
    }

    public HardwareAccelerationError(final HardwareAccelerationErrorType type, final List<String> errorLog) {
        this.type = type;
        this.errorLog = errorLog;
    }

    public HardwareAccelerationErrorType type;

    public List<String> errorLog;

    @Override
    public String toString() {
        return String.format("HardwareAccelerationError [type=%s, errorLog=%s]", type, StringUtil.cList(errorLog));
    }
}
