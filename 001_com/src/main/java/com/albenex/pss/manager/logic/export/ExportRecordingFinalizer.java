/*
 * Completes exported recordings whose evidence videos are exported, retrying failures with
 * backoff. run() submits one long-running loop to the given executor. The loop first enqueues
 * outstanding recordings from the database, then drains a queue fed also by completeRecording. An
 * entry not yet due is re-queued 2 seconds later. A due entry is reloaded and re-checked, then
 * completed through a CCVault controller; on failure it is re-queued with a backoff that grows
 * linearly up to 30 minutes. shutdown stops both executors.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.export.CCVaultController;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultServiceType;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.hibernate.Hibernate;

/** Used to retry pending exports of recordings in a separate thread. */
public class ExportRecordingFinalizer
{
    private static final Log LOG = Log.makeLog();
    
    /**
     * 1800 seconds; retry n waits min(10 × n, 1800) seconds, so the cap is reached at the 180th
     * retry.
     */
    private static final int MAX_BACKOFF_SECS = 30 * 60;

    private final Logic logic;
    private ExecutorService executor;
    /**
     * Unbounded, so put never waits for space.
     */
    private final LinkedBlockingQueue<RecordingWithBackoff> completionQueue = new LinkedBlockingQueue<>();
    private final ScheduledExecutorService backoffExecutor;

    private boolean shutdown;
    
    /**
     * The worker loop changes retryCount and backoffUntil in place before re-queueing the same
     * entry.
     */
    class RecordingWithBackoff
    {
        public ExportRecording recording;
        public Instant backoffUntil;
        public int retryCount;
        
        public RecordingWithBackoff(ExportRecording recording) {
            this.recording = recording;
            // A new entry is due at once.
            this.backoffUntil = DateUtil.getInstant();
        }
    }

    public ExportRecordingFinalizer(Logic logic, ExecutorService executor)
    {
        this.logic = logic;
        this.executor = executor;
        this.backoffExecutor = Executors.newSingleThreadScheduledExecutor();
    }
    
    /**
     * shutdownNow interrupts a worker blocked in take, which ends the loop through the outer
     * catch; nulling executor makes a repeat call skip it.
     */
    public void shutdown()
    {
        shutdown = true;
        if (executor != null)
        {
            executor.shutdownNow();
            executor = null;
        }

        if (backoffExecutor != null)
        {
            backoffExecutor.shutdownNow();
        }
    }

    public void run()
    {
        // findOutstandingRecordings runs first, inside the submitted task, before the queue is
        // drained.
        executor.submit(this::finaliseRecordings);
    }

    private void finaliseRecordings()
    {
        try
        {
            findOutstandingRecordings();

            while (!shutdown)
            {
                RecordingWithBackoff backoff = completionQueue.take();
                if (shutdown)
                {
                    return;
                }
                
                // Wait if necessary
                if (backoff.backoffUntil.isAfter(DateUtil.getInstant()))
                {
                    // Instead of sleeping, a not-yet-due entry is put back after 2 seconds so
                    // other due entries are not held up; it may loop several times before it is
                    // due.
                    backoffExecutor.schedule(() -> 
                    {
                        try
                        {
                            completionQueue.put(backoff);
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }, 2, TimeUnit.SECONDS);
                    
                    continue;
                }

                try
                {
                ExportRecording currentRecording = backoff.recording;
                ExportRecording recording;
                try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
                {
                    // Reloaded each attempt; a recording no longer found is dropped without
                    // re-queueing.
                    currentRecording = ctxt.db.exportRecordings.get(currentRecording);
                    if (currentRecording == null)
                    {
                        continue;
                    }
                    
                    // Loads these lazy associations while the context is open, because the
                    // recording is used after it closes.
                    Hibernate.initialize(currentRecording.getVideoFiles());
                    Hibernate.initialize(currentRecording.getDevice());
                    
                    ExportRecording.ExportRecordingState calculatedState = currentRecording.calculateExportState();
                    // Any other state drops the entry for good; it is not re-queued.
                    if (calculatedState != ExportRecording.ExportRecordingState.EVIDENCE_VIDEOS_EXPORTED)
                    {
                        LOG.info("Recording %s was queued for finalisation, but is calculated to be at state %s. Skipping.", currentRecording.getRecordingIdentifier(),
                                calculatedState);

                        continue;
                    }
                    recording = currentRecording;
                }

                // A new controller serves this one completion; it is always unregistered and shut
                // down in the finally block.
                CCVaultController controller = new CCVaultController();
                logic.ccVaultLogic().registerController(controller);

                List<Throwable> errors = new ArrayList<>();
                try
                {
                    // The callback either records the cause and fails the controller, or marks the
                    // recording complete, writes an audit entry and signals success; await below
                    // blocks until one of these happens.
                    logic.ccVaultLogic().completeEvent(recording.getEvidenceId(), controller, result ->
                    {
                        if (result.failed())
                        {
                            LOG.info("Recording event completion failed : %s", result.cause());

                            errors.add(result.cause());
                            controller.failed(CCVaultServiceType.UPLOAD, result.cause(), true);
                        }
                        else
                        {
                            // mark as complete
                            logic.recordingExportLogic().completeRecording(recording);
                            LOG.info("Recording event %s completed OK.", recording.getRecordingIdentifier());

                            logic.auditLogic().logAudit(AuditEntryBuilder.createWithoutSession().withAffectedDevice(recording.getDevice()),
                                    AuditTemplateType.EXPORT_RECORDING_COMPLETED, recording.getDevice(), recording.getRecordingIdentifier(), recording.getEvidenceId());

                            controller.success(CCVaultServiceType.UPLOAD, null);
                        }
                    });

                    try
                    {
                        controller.await();
                    }
                    catch (Throwable e)
                    {
                        errors.add(e);
                    }

                    // Errors from the callback or from await re-queue the entry; e.g. a third
                    // failure gives retryCount 3 and a 30-second wait.
                    if (!errors.isEmpty())
                    {
                        backoff.retryCount++;
                        
                        backoff.backoffUntil = Instant.now().plus(Math.min(backoff.retryCount * 10, MAX_BACKOFF_SECS), ChronoUnit.SECONDS);
                        
                        completionQueue.put(backoff);
                    }
                }
                finally
                {
                    logic.ccVaultLogic().unregisterController(controller);
                    controller.shutdown();
                }
                }
                catch (InterruptedException e)
                {
                    // Rethrown so the outer catch ends the loop instead of logging and carrying
                    // on.
                    throw e;
                }
                catch (Exception e)
                {
                    // Any other error is logged and the loop moves on; the entry is not re-queued.
                    LOG.error(e, "Error Finalising recording");
                }
            }
        }
        catch (Throwable e)
        {
            LOG.error(e, "Error Finalising recordings");
        }
    }

    /** Called to find any recordings in a downloaded state when the system reboots */
    public void findOutstandingRecordings()
    {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            List<ExportRecording> recordings = ctxt.db.exportRecordings.findAnyRecordingsToComplete();

            // check that there are no videos that are still being downloaded - if there are, don't bother adding to completion queue
            for (ExportRecording recording : recordings)
            {
                // Only recordings that calculate to EVIDENCE_VIDEOS_EXPORTED are queued, each due
                // at once.
                if (recording.calculateExportState() == ExportRecording.ExportRecordingState.EVIDENCE_VIDEOS_EXPORTED)
                {
                    completionQueue.add(new RecordingWithBackoff(recording));
                }
            }
        }
    }

    public void completeRecording(ExportRecording recording)
    {
        try
        {
            // Can be called from any thread; the worker re-checks the state before completing, so
            // queueing a recording that is not ready only leads to it being skipped.
            completionQueue.put(new RecordingWithBackoff(recording));
        }
        catch (InterruptedException e)
        {
            // ignore
        }
    }


}
