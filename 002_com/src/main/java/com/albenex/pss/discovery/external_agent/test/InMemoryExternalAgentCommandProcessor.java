/*
 * Wraps the standard command processor so that upload commands are sent to a randomly chosen
 * server from a configured list. Each UPLOAD command's URL keeps only its final path segment,
 * which is appended to a picked base plus a fixed async upload path, and the commands are then
 * handed to the parent processor.
 */
package com.albenex.pss.discovery.external_agent.test;

import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.external_agent.ExternalAgentCommandProcessor;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogic;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentCommandAdto;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.log4j.Logger;

public class InMemoryExternalAgentCommandProcessor extends ExternalAgentCommandProcessor {
    /**
     * Base URLs to spread uploads over; the list must be non-empty, since Random.nextInt(0)
     * throws.
     */
    private List<String> downloadUrls;
    private final Random rand;
    private static Logger LOG = Log.makeLog();

    public InMemoryExternalAgentCommandProcessor(ExternalAgentLogic logic, ScheduledExecutorService executor,
                                                 IntelligentChargerBase dockController, DeviceManager deviceManager,
                                                 ExternalAgentPollingClient client, List<String> downloadUrls) {
        super(logic, executor, dockController, deviceManager, client);
        this.downloadUrls = downloadUrls;
        this.rand = new Random();
    }

    @Override
    public void commandsReceived(List<ExternalAgentCommandAdto> commands) {
        // A null batch is dropped without reaching the parent processor.
        if (commands == null) {
            return;
        }
        for (ExternalAgentCommandAdto command : commands) {
            if (command.type == ExternalAgentCommandAdto.CommandType.UPLOAD) {
                String[] urlToks = command.url.split("/");
                // For example, a URL ending in /jobs/42 with chosen base B becomes
                // B/api-upload/agent-async/42; the command object is changed in place.
                String randomUrl = downloadUrls.get(rand.nextInt(downloadUrls.size()))+"/api-upload/agent-async/"+urlToks[urlToks.length-1];
                LOG.info("Changing upload url from "+command.url+" to "+randomUrl);
                command.url = randomUrl;
            }
        }
        super.commandsReceived(commands);
    }

}
