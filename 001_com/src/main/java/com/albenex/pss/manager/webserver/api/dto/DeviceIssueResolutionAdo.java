/*
 * Request body that names one chosen resolution for a device issue.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class DeviceIssueResolutionAdo {
    public static enum Resolution {
        DELETE, //
        IGNORE, //
        RETRY, //
        FACTORY_RESET, //
        FORCE_OFFLOAD, //
    }

    public Resolution resolution;
}
