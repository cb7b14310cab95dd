/*
 * Immutable pair of companion app device info and a flag for deleting footage automatically.
 */
package com.albenex.pss.manager.config;

import com.albenex.pss.manager.logic.device.CompanionAppDeviceInfo;

public record PerNetworkAgentCdto(
        CompanionAppDeviceInfo companionAppInfo,
        boolean autoDeleteFootage
) {}
