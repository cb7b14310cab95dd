/*
 * Keeps local redaction-project records in step with a downstream service by polling it on a
 * schedule. initPoll runs a one-off pass after a start delay and then releases a latch;
 * startPolling waits on that latch and starts a fixed-rate producer plus two consumer loops. Each
 * producer cycle queues active projects that are due an update, queues errored projects without a
 * downstream ID for a creation retry, and deletes projects inactive for too long. The consumers
 * take items off the two queues and hand them to bounded worker pools that fetch analysis and
 * export status or retry creation. A shared shuttingDown flag and the redaction logic's configured
 * state decide when the loops stop.
 */
package com.albenex.pss.manager.logic.calipsa.polling;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.calipsa.model.AnalysisUpdate;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaProject;
import com.albenex.pss.manager.logic.calipsa.model.ExportUpdate;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.calipsa.RedactionProjectFilter;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class CalipsaStatusPoller {

    /**
     * Limits how many status polls run at once; creation retries have their own limit below.
     */
    private static final int MAX_CONCURRENT_POLLS = 4;
    private static final int MAX_CONCURRENT_CREATION_CALLS = 4;

    private static final Log LOG = Log.makeLog();
    /**
     * Every getRedactionProjects call in this class passes this filter, and each caller then
     * narrows the returned list with its own stream filters.
     */
    public final RedactionProjectFilter GET_ALL = new RedactionProjectFilter.Builder(null, null).build();

    private final CalipsaRedactionLogic redactionLogic;
    private final Duration pollingInterval;

    private Future<?> producer;
    private Future<?> projectUpdateConsumer;
    private Future<?> projectRetryConsumer;
    /**
     * Starts at one and is released either by the initial pass in initPoll or by shutdown;
     * startPolling waits on it for at most initialStartDelay plus one second.
     */
    private final CountDownLatch waitingOnFirstPoll;

    /**
     * Filled by the producer and drained by the status consumer; insertActiveProjectsToQueue skips
     * project IDs already waiting here.
     */
    private final LinkedBlockingQueue<RedactionProject> redactionProjectsToPoll;
    /**
     * Filled by the producer and drained by the retry consumer; entries are matched by entity ID
     * because these projects have no downstream project ID.
     */
    private final LinkedBlockingQueue<RedactionProject> redactionProjectsToCreate;

    private final CalipsaPollingFilters pollingFilter;
    private final Duration initialStartDelay;

    /**
     * Two daemon threads that run the initial pass, the startPolling setup task and the fixed-rate
     * producer.
     */
    private final ScheduledExecutorService poller;
    /**
     * Set by shutdown and cleared by startPolling; the producer and both consumer loops read it
     * through isRedactionLogicActive.
     */
    private AtomicBoolean shuttingDown;

    public CalipsaStatusPoller(CalipsaRedactionLogic redactionLogic) {
        InitSettings initSettings = redactionLogic.getLogic().getInitSettings();

        this.redactionLogic = redactionLogic;
        // Each duration is cut to whole seconds, and Math.toIntExact throws ArithmeticException
        // for any value beyond int range, so construction fails instead of wrapping.
        this.pollingFilter = new CalipsaPollingFilters(
                Math.toIntExact(initSettings.getCalipsaPollingMaxAgeLimit().getSeconds()),
                Math.toIntExact(initSettings.getCalipsaPollingHowLongSinceLastUpdateAllowed().getSeconds()),
                Math.toIntExact(initSettings.getCalipsaPollingHowLongSinceLastUpdateAllowedForOlderProjects().getSeconds()),
                Math.toIntExact(initSettings.getCalipsaPollingMaxAgeForRetryingAnErroredProject().getSeconds()),
                Math.toIntExact(initSettings.getCalipsaPollingHowLongBeforeRetryingAnErrorProject().getSeconds()),
                Math.toIntExact(initSettings.getCalipsaRemoveInactiveProjectsInactivityPeriod().getSeconds()));

        this.pollingInterval = initSettings.getCalipsaPollingInterval();
        this.initialStartDelay = initSettings.getCalipsaPollingInitialStartDelay();
        this.waitingOnFirstPoll = new CountDownLatch(1);
        this.redactionProjectsToPoll = new LinkedBlockingQueue<>();
        this.redactionProjectsToCreate = new LinkedBlockingQueue<>();
        this.poller = Executors.newScheduledThreadPool(2, r -> daemonThread(r));
        this.shuttingDown = new AtomicBoolean(false);
    }

    private static Thread daemonThread(Runnable r) {
        Thread t = new Thread(r, "calipsa-poller");
        t.setDaemon(true);
        return t;
    }

    /**
     * Stays true until the initial pass finishes or shutdown releases the latch.
     */
    boolean isWaitingOnFirstPollToComplete() {
        return waitingOnFirstPoll.getCount() > 0;
    }

    public void initPoll() {
        // Once the latch has been released, later calls schedule nothing.
        if (waitingOnFirstPoll.getCount() > 0) {
            // one-off initial poll; startPolling waits on the latch released here
            poller.schedule(() -> {
                // On the poller thread, each active project that has an ID is polled in turn, and
                // only then are creation retries made, before the latch is released.
                getAllProjectsWithIds()
                    .stream()
                    .filter(project -> project.getProjectStatus().isActiveState())
                    .map(RedactionProject::getProjectId)
                    .forEach(this::pollForProject);
                getAllErrorProjectsWithoutIdsRequiringRetry().forEach(this::tryRecreateProject);
                waitingOnFirstPoll.countDown();
            }, initialStartDelay.getSeconds(), TimeUnit.SECONDS);
        }
    }

    public void startPolling() {
        // Clears any earlier shutdown flag, otherwise the loops started below would stop at once.
        shuttingDown.set(false);
        poller.schedule(() -> {
            try {
                // The await result is ignored, so setup goes ahead even if the first pass is still
                // running when the wait times out. With a 30 second delay, for example, it waits
                // at most 31 seconds.
                waitingOnFirstPoll.await(initialStartDelay.getSeconds() + 1, TimeUnit.SECONDS);
                setupProducer();
                setupConsumer();
            } catch (InterruptedException e) {
                LOG.error("Interrupted during wait period for init polling, unable to poll");
                Thread.currentThread().interrupt();
            }
        }, 0, TimeUnit.SECONDS);
    }

    private void setupProducer() {
        // Runs first after one interval and then every interval. Exceptions are caught inside
        // because one escaping scheduleAtFixedRate would cancel all later runs.
        producer = poller.scheduleAtFixedRate(() -> {
            try {
                // While unconfigured or shutting down, each cycle does nothing but the schedule
                // stays in place.
                if (isRedactionLogicActive()) {
                    insertActiveProjectsToQueue();
                    insertRetryProjectsToQueue();
                    deleteAllInactiveProjects();
                }
            } catch (Exception e) {
                LOG.error(e, "Calipsa status poller run failed");
            }
        }, pollingInterval.getSeconds(), pollingInterval.getSeconds(), TimeUnit.SECONDS);
    }

    private void deleteAllInactiveProjects() {
        getAllInactiveProjects().forEach(project -> this.redactionLogic.deleteProject(project, true, AuditSession.SYSTEM, false));
    }

    private void setupConsumer() {
        ExecutorService pollingOpExecutor = createService("calipsa_status", MAX_CONCURRENT_POLLS);
        ExecutorService retryOpExecutor = createService("calipsa_retry", MAX_CONCURRENT_CREATION_CALLS);

        // One thread for each loop. Calling shutdown after both submits lets the pool end once
        // both loops return, and it does not interrupt them.
        ExecutorService consumers = Executors.newFixedThreadPool(2);
        projectUpdateConsumer = consumers.submit(() -> {
            // Each pass blocks for at most one polling interval waiting for an item, so the loop
            // notices shutdown or a lost configuration within about one interval. It then
            // force-stops its worker pool, which interrupts any work still running.
            while (isRedactionLogicActive()) {
                schedulePollingForProjectsInRedactionQueue(pollingOpExecutor);
            }
            pollingOpExecutor.shutdownNow();
        });

        projectRetryConsumer = consumers.submit(() -> {
            while (isRedactionLogicActive()) {
                createRedactionProjectDownstream(retryOpExecutor);
            }
            retryOpExecutor.shutdownNow();
        });
        consumers.shutdown();
    }

    private ExecutorService createService(String namePrefix, int poolSize) {
        ThreadUtil.NamedThreadFactory pollingPoolThreadFactory = new ThreadUtil.NamedThreadFactory(new ThreadUtil.FixedThreadNamer(namePrefix, true), true, 0);
        return Executors.newFixedThreadPool(poolSize, pollingPoolThreadFactory);
    }

    private boolean isRedactionLogicActive() {
        return this.redactionLogic.isConfigured() && !this.shuttingDown.get();
    }

    private void schedulePollingForProjectsInRedactionQueue(ExecutorService pollingOpExecutor) {
        try {
            // A timeout makes poll return null, which becomes an empty Optional, so nothing is
            // submitted. Projects whose ID is empty are dropped here as well.
            Optional.ofNullable(redactionProjectsToPoll.poll(pollingInterval.getSeconds(), TimeUnit.SECONDS))
                    .filter(project -> StringUtil.isNotEmpty(project.getProjectId()))
                    .map(RedactionProject::getProjectId)
                    .ifPresent(projectToCheck -> pollingOpExecutor.submit(() -> pollForProject(projectToCheck)));
        } catch (InterruptedException e) {
            // The interrupt is logged and the loop goes back to its isRedactionLogicActive check.
            LOG.warn("Interrupted during poll (shutting down? %s)\n%s", shuttingDown.get(), prettyPrintTrace(e));
        }
    }

    private void createRedactionProjectDownstream(ExecutorService retryOpExecutor) {
        try {
            Optional.ofNullable(this.redactionProjectsToCreate.poll(pollingInterval.getSeconds(), TimeUnit.SECONDS))
                    .ifPresent(project -> retryOpExecutor.submit(() -> tryRecreateProject(project)));
        } catch (InterruptedException e) {
            LOG.warn("Interrupted during retry (shutting down? %s)\n%s", shuttingDown.get(), prettyPrintTrace(e));
        }
    }

    private String prettyPrintTrace(Throwable e) {
        // Puts the message first, then each stack frame on its own tab-indented line.
        return e.getMessage() + "\n" + "\t" + Arrays.stream(e.getStackTrace()).map(StackTraceElement::toString).collect(Collectors.joining("\n\t"));
    }

    private void pollForProject(String projectIdToCheck) {
        // The callback records any analysis update. The project is then re-read from the database
        // to decide whether its exports need checking.
        this.redactionLogic.getDownstreamProjectStatus(projectIdToCheck, this::handleGetAnalysisResult);
        Optional<RedactionProject> updated = this.redactionLogic.getProjectFromDb(projectIdToCheck);

        updated.ifPresent(project -> {
            // Export lookups are made only for projects that are not DELETED and are in an active
            // export state.
            if (!project.getProjectStatus().equals(ProjectStatus.DELETED) && isExporting(project)) {
                this.redactionLogic.getAllExportsForProject(project.getProjectId(), result -> handleGetExportResult(project, result));
            }
        });
    }

    private void tryRecreateProject(RedactionProject project) {
        // Recreation is only for projects with no downstream ID that are not DELETED; any other
        // project is logged and skipped.
        if (project.getProjectId() != null) {
            LOG.warn("Project '%s' (%s) has a project ID (%s), but is in an error state and requires a downstream project creation retry", project.getProjectName(), project.getId(), project.getProjectId());
            return;
        }

        if (project.getProjectStatus() == ProjectStatus.DELETED) {
            LOG.warn("Project '%s' (%s) is in DELETED state, yet is trying to create a downstream project", project.getProjectName(), project.getId());
            return;
        }

        this.redactionLogic.tryToRestartCalipsaProjectWithoutProjectId(project);
    }

    private boolean isExporting(RedactionProject project) {
        return project.getProjectStatus().isActiveExportState();
    }

    private void handleGetExportResult(RedactionProject project, AsyncResult<List<ExportUpdate>> result) {
        if (!result.succeeded()) {
            return;
        }

        // Sorted newest first by export start time. For example, with exports started at 10:00,
        // 11:00 and 12:00, the 12:00 one is updated and the other two are deleted.
        LinkedList<ExportUpdate> exportUpdates = new LinkedList<>(result.result()
                .stream()
                .sorted(mostRecentDateFirst())
                .toList());

        if (exportUpdates.isEmpty()) {
            return;
        }
        // the most recent export is kept and updated, all older ones are deleted
        this.redactionLogic.updateExport(exportUpdates.pop());

        // After the newest export is popped, each export left in the list is deleted one at a
        // time.
        while (!exportUpdates.isEmpty()) {
            ExportUpdate export = exportUpdates.pop();
            this.redactionLogic.deleteExport(project, export.getExportID());
        }
    }

    private Comparator<ExportUpdate> mostRecentDateFirst() {
        return Comparator.comparing(ExportUpdate::getExportStartedTimestamp).reversed();
    }

    private void handleGetAnalysisResult(AsyncResult<CalipsaProject> result) {
        if (result.succeeded()) {
            // A failed result is ignored, so the project can be tried again when it is next
            // queued.
            this.redactionLogic.updateAnalysis(AnalysisUpdate.analysisUpdateFromUpdatedProject(result.result()));
        }
    }

    private void insertActiveProjectsToQueue() {
        // A snapshot of the IDs still waiting, so a project is not queued twice. Once a consumer
        // has taken a project off the queue, it can be queued again.
        List<String> currentIds = this.redactionProjectsToPoll.stream()
                                                .map(RedactionProject::getProjectId)
                                                .toList();

        getProjectsToPoll().stream()
                .filter(project -> Objects.nonNull(project.getProjectId()))
                .filter(project -> !currentIds.contains(project.getProjectId()))
                .forEach(this.redactionProjectsToPoll::offer);
    }

    private void insertRetryProjectsToQueue() {
        List<Long> retryQueue = this.redactionProjectsToCreate.stream()
                                                .map(SerializableHibernateEntity::getId)
                                                .toList();

        getAllErrorProjectsWithoutIdsRequiringRetry().stream()
                .filter(project -> !retryQueue.contains(project.getId()))
                .forEach(this.redactionProjectsToCreate::offer);
    }

    private List<RedactionProject> getAllProjectsWithIds() {
        // Each helper reloads the full project list, so one producer cycle makes several separate
        // loads.
        return this.redactionLogic.getRedactionProjects(GET_ALL, null)
                .stream()
                .filter(project -> Objects.nonNull(project.getProjectId()))
                .toList();
    }

    private List<RedactionProject> getAllErrorProjectsWithoutIdsRequiringRetry() {
        // There is no ID check here; tryRecreateProject rejects any project that has an ID.
        return this.redactionLogic.getRedactionProjects(GET_ALL, null)
                .stream()
                .filter(pollingFilter::needsDownstreamProjectCreationRetried)
                .toList();
    }

    private List<RedactionProject> getProjectsToPoll() {
        // A project is polled only if it has a downstream ID, the polling filter treats it as
        // active, and it is due an update.
        return getAllProjectsWithIds()
                .stream()
                .filter(pollingFilter::isActiveProject)
                .filter(pollingFilter::isDueForAnUpdate)
                .toList();
    }

    private List<RedactionProject> getAllInactiveProjects() {
        return this.redactionLogic.getRedactionProjects(GET_ALL, null)
                .stream()
                .filter(pollingFilter::isInactiveForTooLong)
                .toList();
    }

    public void shutdown(boolean immediate) {
        // The flag is set first so the loops exit. The latch is then released so a waiting
        // startPolling task is not left blocked, running tasks are interrupted, and both queues
        // are cleared.
        shuttingDown.set(true);
        waitingOnFirstPoll.countDown();
        cancel(producer, projectUpdateConsumer, projectRetryConsumer);
        redactionProjectsToPoll.clear();
        redactionProjectsToCreate.clear();
        try {
            if (immediate) {
                poller.shutdownNow();
            } else {
                // When not immediate, this call blocks on the poller for up to one polling
                // interval.
                poller.awaitTermination(pollingInterval.getSeconds(), TimeUnit.SECONDS);
            }

            LOG.info("%s Calipsa status poller%s",
                    immediate ? "Immediately shutting down" : "Awaiting termination of",
                    immediate ? "" : " in maximum " + pollingInterval.getSeconds() + " seconds");

        } catch (InterruptedException e) {
            LOG.error(e, "Await termination of Calipsa status poller was interrupted");
            // If the wait is interrupted, the poller is force-stopped and the thread's interrupt
            // flag is restored.
            poller.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private void cancel(Future<?>... tasks) {
        for (Future<?> task : tasks) {
            // A task is null if startPolling never reached setup. A task that is still running is
            // interrupted by cancel(true).
            if (task != null && !task.isCancelled() && !task.isDone()) {
                task.cancel(true);
            }
        }
    }
}
