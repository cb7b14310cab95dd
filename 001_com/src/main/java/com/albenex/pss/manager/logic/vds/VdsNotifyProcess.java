/*
 * Runs a daemon thread that tells the Vault when metadata has changed. Each round waits for a
 * pending change, then waits until the Vault reports no running job, and tells the listener. It
 * then sleeps four seconds to batch further changes and, only while logged in, wraps the notify
 * call in a begin and complete of metadata replication. A failed notification forces a resync with
 * the CVM. stop interrupts the thread; join waits for it and clears the field so that start can be
 * called again.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.metadata.ReplicationState;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsStatusMonitor;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class VdsNotifyProcess {
    private static final Log LOG = Log.makeLog();
    
    private final VdsWebClientWrapper webClient;
    private final VdsCvmConnector cvmConnector;
    private final ReplicationState replicationState;
    private final CvmMetadataExportStateTracker cvmMetadataExportState;
    private final VdsStatusMonitor state;
    private final VdsNotifyProcessListener listener;
    
    private Thread notifyThread;
    
    
    public VdsNotifyProcess(VdsWebClientWrapper webClient, 
            VdsCvmConnector cvmConnector, 
            ReplicationState replicationState, 
            CvmMetadataExportStateTracker cvmMetadataExportState, 
            VdsStatusMonitor state, 
            VdsNotifyProcessListener listener)
    {
        // These assertions run only with assertions enabled; state and listener are not checked,
        // yet threadProc calls both, so they must be non-null too.
        assert webClient != null;
        assert cvmConnector != null;
        assert replicationState != null;
        assert cvmMetadataExportState != null;
        this.webClient = webClient;
        this.cvmConnector = cvmConnector;
        this.replicationState = replicationState;
        this.cvmMetadataExportState = cvmMetadataExportState;
        this.state = state;
        this.listener = listener;
    }
    
    
    public void start() {
        notifyThread = new Thread(this::threadProc, "VdsNotifyProcess");
        notifyThread.setDaemon(true);
        notifyThread.start();
    }
    
    public void stop() {
        if (notifyThread != null) {
            notifyThread.interrupt();
        }
    }
    
    public void join() throws InterruptedException {
        if (notifyThread != null) {
            notifyThread.join();
            notifyThread = null;
        }
    }

    
    private void threadProc() {
        try {
            // The same call that ends each round is made once with false before the first wait.
            replicationState.completeMetadataReplication(false);
            
            while (!Thread.interrupted()) {
                replicationState.waitForPendingChange();
                LOG.info("DEBUG: VdsNotifyProcess thread awake");
                waitForIdleMetadataExport();
                listener.replicationWillHappenSoon();
                
                // Sleep a few seconds so that further changes can be batched
                Thread.sleep(4000);
                
                // Only send to the Vault if we're currently logged in
                if (!state.isLoggedInToServer()) continue;
                
                replicationState.beginMetadataReplication();
                boolean success = false;
                try {
                    boolean sendNotification = false;
                    synchronized (this) {
                        if (replicationState.hasPendingChanges()) {
                            sendNotification = true;
                        }
                    }
                    if (sendNotification) {
                        LOG.info("Notifying Vault of metadata change");
                        // get() blocks until the future completes; an interrupt here lands in the
                        // catch below, which restores the interrupt flag so the while test ends
                        // the thread after this round finishes.
                        VdsResponse response = webClient.notifyMetadataChange().get();
                        success = response.isOk();
                        if (!success) {
                            LOG.info("Vault metadata change notification failed: " + response.toString());
                        }
                    } else {
                        // No pending changes: complete the replication as successful
                        success = true;
                    }
                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    LOG.error(e, "Error sending metadata change notification");
                }
                // Runs after success, failure or an exception alike, so every
                // beginMetadataReplication above is matched by a complete.
                replicationState.completeMetadataReplication(success);
                
                // If we had an error, force a resync with the CVM
                if (!success) {
                    cvmConnector.forceResync(false);
                }
            }
        } catch (InterruptedException e) {
            // Fall out
        }
    }
    
    
    /**
     * Returns only once the Vault answers without error and reports no running job. Each pass
     * waits for a connected, synched Vault, clears the export-complete flag, then polls. After an
     * error reply it re-polls after up to one minute; while a job runs, after up to five. For
     * example, a running job gives repollDelay 5, so the inner loop sleeps in one-second steps for
     * up to about 300 steps. It stops sooner if the export-complete flag is set during that time.
     */
    void waitForIdleMetadataExport() throws InterruptedException {
        while (true) {
            webClient.awaitVaultConnectedSynched();
            cvmMetadataExportState.setMetadataExportComplete(false);
            
            VdsResponse response = webClient.getJobRunning().get();
            int repollDelay = response.isOk() ? 5 : 1;

            // Wait while a job is running or the response is an error; return once no job is running
            if (!response.isOk() || response.getBooleanParam("IS_JOB_RUNNING", false)) {
                Instant start = DateUtil.getInstant();
                while (DateUtil.getInstant().isBefore(start.plus(repollDelay, ChronoUnit.MINUTES)) &&
                        !cvmMetadataExportState.isMetadataExportComplete())
                {
                    sleep();
                }
            } else {
                return;
            }
        }
    }
    
    /**
     * Overriding this changes the pause used in each step of the inner poll loop; an interrupt
     * propagates up and ends threadProc.
     */
    protected void sleep() throws InterruptedException {
        Thread.sleep(1000);
    }
}
