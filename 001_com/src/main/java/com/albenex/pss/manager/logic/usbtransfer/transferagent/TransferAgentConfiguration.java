/*
 * Record of the values handed to a new transfer agent, as assembled by TransferAgentConfigBuilder.
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import java.net.URI;
import java.util.Map;
import java.util.UUID;

public record TransferAgentConfiguration(UUID agencyId, URI ecmsUrl, URI baseUri, Map<String, String> csrTemplate, String registrationCode) {
}
