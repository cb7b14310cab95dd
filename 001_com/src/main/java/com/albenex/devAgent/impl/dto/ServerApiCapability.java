/*
 * Names optional server API features such as clock sync, timezone and multi-file assets.
 */
package com.albenex.devAgent.impl.dto;

public enum ServerApiCapability {
    clock_sync,
    timezone,
    unconfigured_state,
    error_state,
    multi_file_asset;
}
