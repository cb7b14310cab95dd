package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import java.net.URI;
import java.util.UUID;

/**
 * Helper class to generate the configuration file with agency data to connect to the agency when using USB storage.
 */
public class TransferAgentConfigGenerator {

    private TransferAgentConfigGenerator() {
    }

    /**
     * Output is two "key=value" lines separated by a single "\n" with no trailing newline; null
     * arguments print as "null".
     */
    public static String generate(UUID agencyId, URI emapiUri) {
        StringBuilder sb = new StringBuilder();
        sb.append("Tenant ID=").append(agencyId);
        sb.append("\n");
        sb.append("Server URL=").append(emapiUri);
        return sb.toString();
    }

}
