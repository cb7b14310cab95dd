/*
 * Schedules export jobs onto runners, with one runner pool per category of profile type, keeping
 * each runner to at most one job at a time. Pools, the runner-to-export map and the shutdown flag
 * are only touched inside tasks on the executor, so public methods queue work there instead of
 * acting directly. The by-id map is concurrent because status queries read it from callers'
 * threads. A runner or job arriving triggers startNextPendingExport, which picks the least-loaded
 * free runner and the next pending job from the database, records the pair in both maps and starts
 * it. Progress and completion callbacks hop back onto the executor, drop stale runs, and on
 * completion clear the maps, run any cancel callback and try the next job. When a runner vanishes
 * mid-job the export is marked abandoned and its file-store dir is deleted with retries; only then
 * is it removed from the by-id map, so the job is not picked again before cleanup ends.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.logic.filestore.FileStoreDir;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class ExportJobScheduler
{
    private static final Log LOG = Log.makeLog();

    /**
     * Inverse of PROFILE_TYPE_TO_CATEGORY, built in the static block; getNextJobForCategory uses
     * it to limit the pending-job query to one category's profile types.
     */
    private static final Map<ExportJobCategory, Collection<ExportProfileType>> CATEGORY_TO_PROFILE_TYPES = new EnumMap<>(ExportJobCategory.class);
    /**
     * Every profile type not marked unused gets a category; types the static block does not list
     * explicitly fall back to NORMAL.
     */
    private static final Map<ExportProfileType, ExportJobCategory> PROFILE_TYPE_TO_CATEGORY = new EnumMap<>(ExportProfileType.class);
    /**
     * Profile types only a LocalExportJobRunner may run; getNextJobForCategory removes them from
     * the query for any other runner.
     */
    private static final Set<ExportProfileType> REQUIRES_LOCAL_RUNNERS = new HashSet<>();

    /**
     * Treated as an immutable snapshot: updateState copies it, changes the copy and publishes the
     * copy, so threads off the executor never see a half-changed set of fields.
     */
    private static class RunningExportState
    {
        /**
         * Last progress value the runner reported; addStatusToJob copies it onto job objects.
         */
        int progress;
        String progressMessage;
        /**
         * Set once by cancelJob; from then on progress callbacks are ignored and the result is
         * logged as cancelled unless the job also has an error.
         */
        boolean cancelling;
        /** used to track whether or not the export should be considered lost - ie: the instance it was running on failed or restarted.*/
        boolean abandoned;

        /** gets a message suitable for displaying to the user - if the job is being cancelled and has been abandoned it should display accordingly */
        String getStatusMessage()
        {
            // Cancelling outranks abandoned, and both outrank the runner's own message; e.g.
            // cancelling and abandoned together give "Cancelling (cleaning up)".
            if (cancelling)
            {
                if (abandoned)
                {
                    return "Cancelling (cleaning up)";
                }
                else
                {
                    return "Cancelling";
                }
            }
            else if (abandoned)
            {
                return "Awaiting retry";
            }
            else
            {
                return progressMessage;
            }
        }
    }

    /**
     * Non-static so finished() can reach the scheduler's executor. One instance per started run,
     * stored in both maps; its identity in runningExportByRunner is how callbacks tell a current
     * run from a stale one.
     */
    private class RunningExport
    {
        ExportJob job;
        ExportJobRunner runner;

        // must be volatile - replaced on each update and read outside the executor thread
        volatile RunningExportState state = new RunningExportState();

        /**
         * Set by cancelJob to the caller's callback; run through finished() after normal
         * completion or after abandoned cleanup.
         */
        Runnable onFinished;

        void finished()
        {
            if (onFinished != null)
            {
                // Runs the callback as a separate executor task, so it runs after the task that
                // removed the export from the maps has finished.
                executor.execute(onFinished);
            }
        }

        /**
         * Copy-on-write update: the caller's consumer only ever sees a fresh copy carrying the
         * current values. The read-copy-write is not atomic, so two concurrent calls could lose
         * one update; every caller here runs on the executor.
         */
        public void updateState(Consumer<RunningExportState> stateUpdater)
        {
            RunningExportState currentState = state;
            RunningExportState newState = new RunningExportState();
            newState.abandoned = currentState.abandoned;
            newState.cancelling = currentState.cancelling;
            newState.progress = currentState.progress;
            newState.progressMessage = currentState.progressMessage;

            stateUpdater.accept(newState);

            // A single volatile write publishes all four fields together to readers such as
            // addStatusToJob.
            state = newState;
        }
    }

    /** keeps track of a collection of runners - may switch to a better runner if one becomes available */
    static class RunnerPool
    {
        /**
         * Non-preferred runners held back while any preferred runner is available; they come back
         * when the last preferred one is removed.
         */
        private final List<ExportJobRunner> mothballedRunners = new ArrayList<>();
        private final List<ExportJobRunner> availableRunners = new ArrayList<>();
        /**
         * True while availableRunners holds only preferred runners.
         */
        private boolean usingPreferred;
        /**
         * Rotating offset at which pickRunner starts its scan.
         */
        private int lastStartIndex;

        public void addRunner(ExportJobRunner runner)
        {
            // The first preferred runner switches the pool over; e.g. available [A, B]
            // non-preferred, then preferred P arrives: mothballed becomes [A, B] and available
            // [P].
            if (!usingPreferred && runner.isPreferred())
            {
                // got a preferred runner - mothball all the non preferred ones
                usingPreferred = true;
                mothballedRunners.addAll(availableRunners);
                availableRunners.clear();
            }

            // In preferred mode a newly added non-preferred runner goes straight to the mothballed
            // list.
            if (!runner.isPreferred() && usingPreferred)
            {
                mothballedRunners.add(runner);
            }
            else
            {
                availableRunners.add(runner);
            }
        }

        public void remove(ExportJobRunner runner)
        {
            mothballedRunners.remove(runner);
            availableRunners.remove(runner);

            // Removing the last preferred runner reverts the pool; e.g. available [P], mothballed
            // [A, B], remove P: available becomes [A, B], mothballed empty.
            if (usingPreferred && availableRunners.isEmpty())
            {
                // no longer have any preferred runners - put mothballed runners back into use
                usingPreferred = false;
                availableRunners.addAll(mothballedRunners);
                mothballedRunners.clear();
            }
        }

        /**
         * Returns the free runner with the lowest getLoad(), or null if none qualifies. Excluded
         * runners are skipped, and with preferLocal so is any runner that is not a
         * LocalExportJobRunner. Mothballed runners are never considered.
         */
        public ExportJobRunner pickRunner(Set<ExportJobRunner> excludeRunners, boolean preferLocal)
        {
            int poolSize = availableRunners.size();
            ExportJobRunner bestRunner = null;
            if (poolSize > 0)
            {
                int bestLoad = 0;

                for (int i = 0; i < poolSize; i++)
                {
                    // E.g. poolSize 3 and lastStartIndex 1 scans indices 1, 2, 0.
                    ExportJobRunner runner = availableRunners.get((i + lastStartIndex) % poolSize);
                    if (isRunnerSuitable(runner, excludeRunners))
                    {
                        if (!preferLocal || runner instanceof LocalExportJobRunner)
                        {
                            int load = runner.getLoad();
                            // Strict less-than keeps the first runner met on equal load, so the
                            // rotating start spreads ties across calls.
                            if (bestRunner == null || load < bestLoad)
                            {
                                bestRunner = runner;
                                bestLoad = load;
                            }
                        }
                    }
                }

                // don't start at beginning next time in case asymmetry of load produces a bias.
                lastStartIndex = (lastStartIndex + 1) % poolSize;
            }

            return bestRunner;
        }

        private boolean isRunnerSuitable(ExportJobRunner runner, Set<ExportJobRunner> excludeRunners)
        {
            // A null set excludes nothing.
            return excludeRunners == null || !excludeRunners.contains(runner);
        }

        /**
         * Counts only runners in use, not mothballed ones; logged alongside the mothballed count
         * when no runner can be picked.
         */
        public int getRunnerCount()
        {
            return availableRunners.size();
        }

        public Object getMothballedRunnerCount()
        {
            return mothballedRunners.size();
        }

    }

    private final Logic logic;
    private final PssServerListenerSet listeners;
    /**
     * Read and written only on the executor; once true, startNextPendingExport does nothing.
     */
    private boolean shutdown = false;

    private final ExecutorService executor;

    /**
     * Filled for every category in the constructor, so get never returns null.
     */
    private final EnumMap<ExportJobCategory, RunnerPool> runnerPools = new EnumMap<>(ExportJobCategory.class);
    /**
     * Keys are the runners currently busy; the key set is passed to pickRunner as the exclusion
     * set, so a busy runner is never picked again.
     */
    private final HashMap<ExportJobRunner, RunningExport> runningExportByRunner = new HashMap<>();
    /**
     * Holds running jobs and abandoned jobs still being cleaned up, so neither is returned again
     * as a pending job.
     */
    private final ConcurrentHashMap<Long, RunningExport> runningExportsByExportId = new ConcurrentHashMap<>();

    public ExportJobScheduler(Logic logic, PssServerListenerSet listeners)
    {
        // Default executor is single-threaded, which the unsynchronised maps and pools rely on.
        this(logic, listeners, ThreadUtil.newSingleThreadExecutor("ext-scheduler", 0L));
    }

    /**
     * An injected executor must also run tasks one at a time, since pools and
     * runningExportByRunner have no locking.
     */
    public ExportJobScheduler(Logic logic, PssServerListenerSet listeners, ExecutorService executor)
    {
        this.logic = logic;
        this.listeners = listeners;

        for (ExportJobCategory category : ExportJobCategory.values())
        {
            runnerPools.put(category, new RunnerPool());
        }

        this.executor = executor;
    }

    public void addRunner(ExportJobRunner runner)
    {
        executor.execute(() ->
        {
            runnerPools.get(runner.getCategory()).addRunner(runner);

            // The new runner may be idle, so try to give it work straight away.
            startNextPendingExport(runner.getCategory());
        });
    }

    /**
     * Drops the runner from its pool; a job it was running is handed to the abandoned-export path,
     * which uses cleanupExecutor for delete retries.
     */
    public void runnerGone(ExportJobRunner runner, ScheduledExecutorService cleanupExecutor)
    {
        executor.execute(() ->
        {
            runnerPools.get(runner.getCategory()).remove(runner);

            // Once removed, late callbacks from this run fail the identity check in startExportNow
            // and are ignored.
            RunningExport runningExport = runningExportByRunner.remove(runner);
            if (runningExport != null)
            {
                handleAbandonedExport(runningExport, cleanupExecutor);
            }
        });
    }

    /**
     * An untracked job runs onCancel at once. For a tracked job, onCancel runs only after the
     * runner finishes or abandoned cleanup ends. A repeat request while already cancelling is
     * ignored, including its onCancel.
     */
    public void cancelJob(ExportJob job, Runnable onCancel)
    {
        executor.execute(() ->
        {
            RunningExport export = runningExportsByExportId.get(job.getId());
            if (export != null)
            {
                if (!export.state.cancelling)
                {
                    // prevent the job trying to finish
                    export.updateState(state -> state.cancelling = true);

                    export.onFinished = onCancel;

                    job.setLastStatusMessage(export.state.getStatusMessage());
                    listeners.fireExportJobUpdated(job);

                    // An abandoned export's runner is gone, so nothing is sent to it; the cleanup
                    // path finishes the export instead.
                    if (!export.state.abandoned)
                    {
                        export.runner.cancelJob();
                    }
                }
            }
            else
            {
                onCancel.run();
            }
        });
    }

    /**
     * Queued as its own task, so it runs after the caller's task. A runner is picked first, then a
     * job it may run. If a non-local runner finds none, local-only jobs are tried with a free
     * local runner; if no local runner is free, the job stays pending.
     */
    private void startNextPendingExport(ExportJobCategory category)
    {
        executor.execute(() ->
        {
            if (shutdown || logic.isShuttingDown())
            {
                return;
            }

            LOG.info("startNextPendingExport(%s)", category);

            ExportJobRunner runner = getNextRunnerForCategory(category);
            if (runner != null)
            {
                // A local runner may take any profile type in the category; any other runner has
                // local-only types filtered out.
                ExportJob job = getNextJobForCategory(category, runner instanceof LocalExportJobRunner);
                if (job != null)
                {
                    startExportNow(runner, job);
                }
                else if (!(runner instanceof LocalExportJobRunner))
                {
                    // check for local only exports - will only start if a local runner is already available

                    job = getNextJobForCategory(category, true);
                    if (job != null)
                    {
                        // preferLocal restricts the pick to LocalExportJobRunner instances.
                        runner = getNextRunnerForCategory(category, true);

                        if (runner != null)
                        {
                            startExportNow(runner, job);
                        }
                    }
                }
            }
        });

    }

    /** Note: only runner picking logic should be used - to ensure they are consistent across all places */
    private ExportJobRunner getNextRunnerForCategory(ExportJobCategory category)
    {
        return getNextRunnerForCategory(category, false);
    }

    /** Note: only runner picking logic should be used - to ensure they are consistent across all places */
    private ExportJobRunner getNextRunnerForCategory(ExportJobCategory category, boolean preferLocal)
    {
        RunnerPool pool = runnerPools.get(category);
        // Passing the busy runners as the exclusion set keeps each runner to one job.
        ExportJobRunner runner = runnerPools.get(category).pickRunner(runningExportByRunner.keySet(), preferLocal);
        if (runner == null)
        {
            LOG.info("Blocked %s %s %s", category, pool.getRunnerCount(), pool.getMothballedRunnerCount());
        }

        return runner;
    }

    private ExportJob getNextJobForCategory(ExportJobCategory category, boolean isLocalRunner)
    {
        try(PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            // Copied so the query gets a stable set while callers may still read the concurrent
            // map.
            HashSet<Long> ignored = new HashSet<>(runningExportsByExportId.keySet());
            // Copied because removeAll must not alter the shared static collection.
            ArrayList<ExportProfileType> profileTypes = new ArrayList<>(CATEGORY_TO_PROFILE_TYPES.get(category));
            if (!isLocalRunner)
            {
                profileTypes.removeAll(REQUIRES_LOCAL_RUNNERS);
            }
            ExportJob job = ctxt.db.exportJobs.getNextPending(profileTypes, ignored);
            if (job == null)
            {
                LOG.info("No pending job for %s", category);
            }

            return job;
        }
    }

    /**
     * Both maps are filled before runJob so that callbacks and status queries already find the
     * export. Callbacks may arrive on any thread and are re-posted to the executor.
     */
    private void startExportNow(ExportJobRunner runner, ExportJob job)
    {
        LOG.info("Starting job %s %s", job, runner.getCategory());

        RunningExport running = new RunningExport();
        running.job = job;
        running.runner = runner;
        running.updateState(state -> state.progressMessage = "starting");

        job.setRunning(true);
        runningExportByRunner.put(runner, running);
        runningExportsByExportId.put(job.getId(), running);

        runner.runJob(job, new ExportJobRunProgressListener()
        {
            @Override
            public void jobProgress(String statusMessage, int progress)
            {
                executor.execute(() ->
                {
                    // Identity check skips callbacks from a run no longer current; e.g. after
                    // runnerGone, or after a re-added runner starts a new run.
                    if (runningExportByRunner.get(runner) == running)
                    {
                        // After cancel or abandon the status message set by that path is kept, so
                        // later progress is dropped.
                        if (!running.state.cancelling && !running.state.abandoned)
                        {
                            running.updateState(state ->
                            {
                                state.progressMessage = statusMessage;
                                state.progress = progress;
                            });

                            job.setLastStatusMessage(running.state.getStatusMessage());
                            job.setProgress(progress);
                            listeners.fireExportJobUpdated(job);
                        }
                    }
                });
            }

            @Override
            public void jobComplete(ExportJobMetrics metrics)
            {
                executor.execute(() ->
                {
                    // A run removed by runnerGone fails this check; the abandoned-cleanup path
                    // finishes it instead.
                    if (runningExportByRunner.get(runner) == running)
                    {
                        if (running.state.cancelling)
                        {
                            LOG.info("Job %s cancellation complete %s", job, runner.getCategory());
                        }
                        else
                        {
                            LOG.info("Job %s complete %s", job, runner.getCategory());
                        }

                        handleJobComplete(runner, running, metrics);
                    }
                });
            }
        });
    }

    /**
     * Frees the runner and the job id first, then runs any cancel callback, then queues the next
     * start.
     */
    private void handleJobComplete(ExportJobRunner runner, RunningExport running, ExportJobMetrics metrics)
    {
        runningExportByRunner.remove(runner);
        runningExportsByExportId.remove(running.job.getId());

        running.finished();

        // The start is queued behind this task, so the database reload below happens first.
        startNextPendingExport(runner.getCategory());

        boolean awaitingConfirmation = false;

        // Only a normal finish reloads the job, to pick up the state the runner stored, and
        // notifies listeners.
        if (!running.state.cancelling && !running.state.abandoned)
        {
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
            {
                ExportJob job = ctxt.db.exportJobs.get(running.job);

                // A job awaiting confirmation does not update the notification count.
                awaitingConfirmation = job.getState() == ExportJob.ExportJobState.AWAITING_CONFIRMATION;

                listeners.fireExportJobUpdated(job);

                if (!awaitingConfirmation)
                {
                    listeners.fireUpdateExportNotificationCount(job, false);
                }
            }
        }

        logJobResult(running, metrics, awaitingConfirmation);
    }

    private void logJobResult(RunningExport running, ExportJobMetrics metrics, boolean awaitingConfirmation)
    {
        String jobSignature = running.job.getSignature();
        String completionMsg;
        // An error message takes precedence, so a cancelled job that also failed is logged as
        // failed.
        String error = running.job.getErrorMessage();
        if (error != null)
        {
            completionMsg = "failed - " + error;
        }
        else if (running.state.cancelling)
        {
            completionMsg = "cancelled";
        }
        else if (awaitingConfirmation)
        {
            completionMsg = "awaiting confirmation";
        }
        else
        {
            completionMsg = "complete";
        }

        LOG.info("export %s %s: %s", jobSignature, completionMsg, metrics == null ? "no metrics" : metrics.toString());
    }


    /**
     * Tracked jobs are skipped, since they cannot be picked again until removed from the by-id
     * map.
     */
    public void jobAddedOrUpdated(ExportJob job)
    {
        executor.execute(() ->
        {
            if (!isRunningJob(job))
            {
                ExportJobCategory category = getCategoryForJob(job);
                // Jobs with no category or in AUTO_EXPORT_NO_SCHEDULER do not trigger a start from
                // here.
                if (category != null && category != ExportJobCategory.AUTO_EXPORT_NO_SCHEDULER)
                {
                    startNextPendingExport(category);
                }
            }
        });
    }

    ExportJobCategory getCategoryForJob(ExportJob job)
    {
        // Returns null for profile types marked unused, since the static block skips them.
        return PROFILE_TYPE_TO_CATEGORY.get(job.getProfileType());
    }

    /**
     * Sets the flag and shuts down busy runners on the executor, waiting up to 5 seconds. A
     * timeout or error is logged, and the executor is stopped either way.
     */
    public void shutdown()
    {
        try
        {
            executor.submit(() ->
            {
                shutdown = true;
                for (ExportJobRunner runner : runningExportByRunner.keySet())
                {
                    runner.shutdown();
                }
            }).get(5, TimeUnit.SECONDS);
        }
        catch (Throwable e)
        {
            LOG.error(e, "error shutting down export threads");
        }
        executor.shutdownNow();
    }

    public boolean isRunningJob(ExportJob job)
    {
        // Reads only the concurrent map, so it can be called off the executor.
        return runningExportsByExportId.containsKey(job.getId());
    }

    public void addStatusToJob(ExportJob job)
    {
        RunningExport runningExport = runningExportsByExportId.get(job.getId());
        if (runningExport != null)
        {
            // One volatile read, so all three fields below come from the same snapshot.
            RunningExportState state = runningExport.state;
            job.setRunning(true);
            job.setLastStatusMessage(state.getStatusMessage());
            job.setProgress(state.progress);
        }
    }

    public void addStatusToJobs(Collection<ExportJob> jobs)
    {
        for (ExportJob job : jobs)
        {
            addStatusToJob(job);
        }
    }

    /**
     * Marks the export abandoned, reloads the job, tells listeners, then starts cleanup. The job
     * stays in the by-id map until cleanup is done.
     */
    private void handleAbandonedExport(RunningExport abandonedExport, ScheduledExecutorService cleanupExecutor)
    {
        abandonedExport.updateState(state -> state.abandoned = true);

        FileStoreDir exportDir = null;

        try(PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            // reload the job to update all the other properties
            abandonedExport.job = ctxt.db.exportJobs.findForExecution(abandonedExport.job.getId());

            abandonedExport.job.setRunning(true);

            abandonedExport.job.setLastStatusMessage(abandonedExport.state.getStatusMessage());

            // Only an unfinished job with a file space has a directory to remove.
            if (!abandonedExport.job.isFinished() && abandonedExport.job.getFileSpace() != null)
            {
                exportDir = logic.getFileStoreDirUnsafe(abandonedExport.job);
            }
        }

        listeners.fireExportJobUpdated(abandonedExport.job);

        cleanupAbandonedExport(exportDir, abandonedExport, cleanupExecutor);
    }

    private void cleanupAbandonedExport(FileStoreDir exportDir, RunningExport abandonedExport, ScheduledExecutorService cleanupExecutor)
    {
        // Short-circuit order means tryDelete runs only when a directory exists and the job is
        // unfinished.
        if (exportDir == null || abandonedExport.job.isFinished() || exportDir.lockedByLogicalDeduction().tryDelete())
        {
            // either no cleanup necessary or was successful cleanup, finish in threadpool
            executor.execute(cleanupAbandonedExportTask(exportDir, abandonedExport));
        }
        else
        {
            // try again in a little bit - will keep retrying until the dir is cleaned up.
            LOG.info("Abandoned export %s failed to cleanup export dir %s - will retry", abandonedExport.job, exportDir);

            // Retries every 5 seconds on cleanupExecutor with no retry limit; the final task is
            // still posted back to the executor.
            cleanupExecutor.schedule(() ->
            {
                cleanupAbandonedExport(exportDir, abandonedExport, cleanupExecutor);
            }, 5, TimeUnit.SECONDS);
        }
    }

    private Runnable cleanupAbandonedExportTask(FileStoreDir exportDir, RunningExport abandonedExport)
    {
        // Removing the id from the map lets the job be picked as pending again; after that it runs
        // any cancel callback and starts the next job in the category.
        return () ->
        {
            if (exportDir != null && !abandonedExport.job.isFinished())
            {
                LOG.info("Abandoned export %s cleaned up export dir %s", abandonedExport.job, exportDir);
            }

            runningExportsByExportId.remove(abandonedExport.job.getId());

            abandonedExport.finished();

            ExportJobCategory category = getCategoryForJob(abandonedExport.job);
            if (category != null)
            {
                startNextPendingExport(category);
            }
        };
    }

    static
    {
        PROFILE_TYPE_TO_CATEGORY.put(ExportProfileType.META_DATA_UPLOAD, ExportJobCategory.METADATA);
        PROFILE_TYPE_TO_CATEGORY.put(ExportProfileType.FOOTAGE_UPLOAD, ExportJobCategory.UPLOAD);
        PROFILE_TYPE_TO_CATEGORY.put(ExportProfileType.CC_VAULT_FILE, ExportJobCategory.UPLOAD);
        PROFILE_TYPE_TO_CATEGORY.put(ExportProfileType.CLEARANCE_FILE, ExportJobCategory.AUTO_EXPORT);
        PROFILE_TYPE_TO_CATEGORY.put(ExportProfileType.MIDDLEWARE_FILE, ExportJobCategory.AUTO_EXPORT_NO_SCHEDULER);
        PROFILE_TYPE_TO_CATEGORY.put(ExportProfileType.CC_EVIDENCE_EVENT, ExportJobCategory.EVIDENCE_UPLOAD);
        PROFILE_TYPE_TO_CATEGORY.put(ExportProfileType.CC_EVIDENCE_FILE, ExportJobCategory.EVIDENCE_UPLOAD);
        PROFILE_TYPE_TO_CATEGORY.put(ExportProfileType.CC_EVIDENCE_METADATA_UPDATE, ExportJobCategory.EVIDENCE_UPLOAD);
        PROFILE_TYPE_TO_CATEGORY.put(ExportProfileType.CC_EVIDENCE_ANNOTATIONS_UPDATE, ExportJobCategory.EVIDENCE_UPLOAD);

        // Profile types not mapped above and not unused default to NORMAL.
        for (ExportProfileType profile : ExportProfileType.values())
        {
            if (!profile.isUnused() && !PROFILE_TYPE_TO_CATEGORY.containsKey(profile))
            {
                PROFILE_TYPE_TO_CATEGORY.put(profile, ExportJobCategory.NORMAL);
            }
        }

        for (ExportJobCategory category : ExportJobCategory.values())
        {
            // Every category gets a set, possibly empty, so getNextJobForCategory always gets a
            // collection to copy.
            CATEGORY_TO_PROFILE_TYPES.put(category, 
                    PROFILE_TYPE_TO_CATEGORY.entrySet().stream().filter(e -> e.getValue() == category).map(Map.Entry::getKey).collect(Collectors.toSet()));
        }
    }
}
