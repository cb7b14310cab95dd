package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.json.DevagentConfiguration;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationMetadata;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Derives the agent mode from the stage config and the streaming-server request, and can decode
 * the same mode from stored metadata.
 */
public class DevagentConfigurationHolder {
    private enum Mode {
        NO_AGENT, WANT_SS_USING_SS, WANT_SS_USING_LOCAL, DONT_WANT_SS_USING_LOCAL,
    }

    private final Mode mode;
    public final DevagentConfiguration config;

    /**
     * A disabled agent takes precedence over the streaming-server flags.
     */
    public DevagentConfigurationHolder(final boolean wantStreamingServer, final boolean gotStreamingServer,
            final DevagentConfiguration stageConfig) {
        // The agent is disabled
        if (!stageConfig.isEnabled()) {
            mode = Mode.NO_AGENT;
        }
        // Tablet does not want to use the streaming server
        else if (!wantStreamingServer) {
            mode = Mode.DONT_WANT_SS_USING_LOCAL;
        }
        // Tablet wants the streaming server and got it from the backend
        else if (gotStreamingServer) {
            mode = Mode.WANT_SS_USING_SS;
        }
        // Tablet wants the streaming server and did not get this from the
        // backend
        else {
            mode = Mode.WANT_SS_USING_LOCAL;
        }
        config = stageConfig;
    }

    /**
     * True exactly in the two modes that use the local server.
     */
    public boolean mustAddApiKey() {
        return mode == Mode.WANT_SS_USING_LOCAL || mode == Mode.DONT_WANT_SS_USING_LOCAL;
    }

    /**
     * The flag values 1 and 2 must match those read back in decodeMode.
     */
    public Integer getDeviceAgentFlag() {
        switch (mode) {
        case NO_AGENT:
        case WANT_SS_USING_LOCAL: // Will be ignored because the device will be
                                  // pointed at the local server
            return null;
        case DONT_WANT_SS_USING_LOCAL:
            return 1;
        case WANT_SS_USING_SS:
            return 2;
        default:
            throw new Error("invalid mode " + mode);
        }
    }

    private static Mode decodeMode(final DeviceConfigurationMetadata configMetadata) {
        // Any achf other than null or 1, such as 2, decodes as WANT_SS_USING_SS.
        if (configMetadata != null && configMetadata.ach != null) {
            // A null achf with ach present maps to WANT_SS_USING_LOCAL, which getDeviceAgentFlag
            // encodes as null.
            if (configMetadata.achf == null) {
                return Mode.WANT_SS_USING_LOCAL;
            } else if (configMetadata.achf.intValue() == 1) {
                return Mode.DONT_WANT_SS_USING_LOCAL;
            } else {
                return Mode.WANT_SS_USING_SS;
            }
        } else {
            return Mode.NO_AGENT;
        }
    }

    public static boolean isConfigDependentOnServerSettings(final DeviceConfigurationMetadata configMetadata) {
        final Mode mode = decodeMode(configMetadata);
        switch (mode) {
        case NO_AGENT:
        case WANT_SS_USING_SS: // We do not care about the local settings
            return false;
        case WANT_SS_USING_LOCAL: // These modes depend on the server settings
        case DONT_WANT_SS_USING_LOCAL:
            return true;
        default:
            throw new Error("invalid mode " + mode);
        }
    }

    public static boolean isConfigDependentOnStreamingServer(final DeviceConfigurationMetadata configMetadata) {
        return doesConfigPreferStreamingServer(configMetadata);
    }

    public static boolean doesConfigPreferStreamingServer(final DeviceConfigurationMetadata configMetadata) {
        final Mode mode = decodeMode(configMetadata);
        switch (mode) {
        case NO_AGENT:
        case DONT_WANT_SS_USING_LOCAL: // Irrelevant of streaming server
            return false;
        case WANT_SS_USING_LOCAL: // Prefers using the streaming server
        case WANT_SS_USING_SS: // Or falls back to using the streaming server
            return true;
        default:
            throw new Error("invalid mode " + mode);
        }
    }

    /**
     * The first eight hex characters of an MD5 over the settings; API credentials only count in
     * WANT_SS_USING_SS mode, so changing them alters the hash only there.
     */
    public String getAgentHash() {
        if (!config.isEnabled()) {
            return null;
        }
        final StringBuilder hashable = new StringBuilder();
        hashable.append(config.getServerHost());
        hashable.append('/').append(config.getBasestationId());
        hashable.append('/').append(config.getServerPort());
        hashable.append('/').append(config.getUseSsl());
        if (mode == Mode.WANT_SS_USING_SS) {
            hashable.append('/').append(config.getApiKey());
            hashable.append('/').append(config.getApiSecret());
        }
        return DigestUtils.md5Hex(hashable.toString()).substring(0, 8);
    }

    public static DevagentConfigurationHolder disabled() {
        return new DevagentConfigurationHolder(false, false, DevagentConfiguration.disabled());
    }

}
