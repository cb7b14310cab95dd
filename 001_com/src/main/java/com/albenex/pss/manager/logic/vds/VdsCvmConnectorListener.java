/*
 * Callbacks the connector thread uses in each connection cycle. They create the client and log on,
 * report logon, sync, lost connection and final stop, and supply export jobs, the event handler
 * and clock-sync decisions.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.json.ClockSync;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webclient.VdsWebClient;
import com.albenex.pss.manager.webserver.vds.VdsSyncHandler;

import java.util.ArrayList;

public interface VdsCvmConnectorListener
{
    boolean isShuttingDown();

    VdsResponse logon(VdsWebClientWrapper webClient);

    void loggedIn(boolean rapidResponseMode, int deviceAssignment);

    void synched();

    VdsWebClient createWebClient() throws Exception;

    ArrayList<VdsSyncHandler.VdsExportSyncJobStatus> getExportJobsForCvmSync();

    VdsClientEventListener getClientEventHandler();

    void connectionLost();

    void stopped();

    boolean isClockSyncRequired();

    void handleClockSync(ClockSync clock);
}
