/*
 * Builds the standard agent logic and then swaps in the in-memory command processor, which
 * redirects uploads across the given download URLs.
 */
package com.albenex.pss.discovery.external_agent.test;

import com.albenex.devAgentComms.impl.http.ContextHttpClient;
import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogic;
import com.albenex.pss.discovery.util.Watchdog;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.jetty.client.HttpClient;

public class InMemoryExternalAgentLogic extends ExternalAgentLogic {

    public InMemoryExternalAgentLogic(String agentId, AgentConfiguration configuration,
                                      IntelligentChargerBase dockController, DeviceManager deviceManager,
                                      HttpClient httpClient, ContextHttpClient bulkHttpClient,
                                      ScheduledExecutorService executor, Watchdog watchdog, List<String> downloadUrls) {
        super(agentId, configuration, dockController, deviceManager, httpClient, bulkHttpClient, executor, watchdog, true);
        // This runs after super so the processor receives this logic and the inherited client as
        // the parent left them; any processor the parent set up is replaced.
        this.commandProcessor = new InMemoryExternalAgentCommandProcessor(this, executor, dockController, deviceManager, client, downloadUrls);
    }
}
