/*
 * Hands queued import tasks to idle runners, one task per runner at a time, with a separate queue
 * and runner pool for each category. All mutable state is guarded by lock. startNextPendingTask
 * takes the best idle runner and the head of the queue, and records the pair in
 * runningTaskByRunner and runningTasksById. The runner's completion callback then returns the
 * runner to the pool and immediately tries the next task. When a runner disappears mid-task, the
 * task's cleanup is retried every five seconds until it succeeds or the task is finished, and an
 * unfinished task is then requeued.
 */
package com.albenex.pss.importer.task;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ImportTaskScheduler {

    private static final Log LOG = Log.makeLog();

    /**
     * Bookkeeping for one dispatched task. onFinished is the cancel callback, fired once the
     * runner reports completion or abandoned cleanup ends.
     */
    private static class RunningTask {
        ImportTask task;
        ImportTaskRunner runner;
        boolean cancelling;
        boolean abandoned;
        boolean suspending;
        Runnable onFinished;

        void finished() {
            if( onFinished != null ) {
                onFinished.run();
            }
        }
    }

    private final Logic logic;
    private boolean shutdown = false;
    private final Object lock = new Object();
    private final AtomicLong taskId = new AtomicLong();
    /**
     * Holds only idle runners. A runner is removed when it is given a task and added back in
     * handleTaskComplete.
     */
    private final HashMap<ImportTaskCategory, List<ImportTaskRunner>> runners = new HashMap<>();
    /**
     * While a category's preferred count is above zero, getNextRunner ignores that category's
     * non-preferred runners.
     */
    private int preferredPipeRunnerCount;
    private int preferredProbeRunnerCount;
    /**
     * Both maps share the same RunningTask objects. runningTasksById keeps an abandoned task after
     * its runner entry is gone, until cleanup finishes.
     */
    private HashMap<ImportTaskRunner, RunningTask> runningTaskByRunner = new HashMap<>();
    private HashMap<Long, RunningTask> runningTasksById = new HashMap<>();
    private final HashMap<ImportTaskCategory, LinkedList<ImportTask>> queuedTasks = new HashMap<>();

    public ImportTaskScheduler( Logic logic ) {
        this.logic = logic;
        // Every category gets an empty list and queue up front, so later get() calls on these maps
        // never return null.
        Arrays.stream( ImportTaskCategory.values() ).forEach( ( cat ) -> {
            runners.put( cat, new LinkedList<ImportTaskRunner>() );
            queuedTasks.put( cat, new LinkedList<ImportTask>() );
        } );
    }

    public void addRunner( ImportTaskRunner runner ) {
        synchronized( lock ) {
            if( runner.isPreferred() ) {
                updateRunnerCount( runner.getCategory(), 1 );
            }
            runners.get( runner.getCategory() ).add( runner );
            // A newly added runner may be able to take an already queued task immediately.
            startNextPendingTask( runner.getCategory() );
        }
    }

    public void runnerGone( ImportTaskRunner runner, ScheduledExecutorService cleanupExecutor ) {
        synchronized( lock ) {
            if( runner.isPreferred() ) {
                updateRunnerCount( runner.getCategory(), -1 );
            }
            runners.get( runner.getCategory() ).remove( runner );
            // Removing the runner's entry makes the completion callback in startTaskNow ignore any
            // late report from this runner.
            RunningTask runningTask = runningTaskByRunner.remove( runner );
            if( runningTask != null ) {
                handleAbandonedTask( runningTask, cleanupExecutor );
            }
        }
    }

    public void cancelTask( ImportTask job, Runnable onCancel ) {
        synchronized( lock ) {
            RunningTask task = runningTasksById.get( job.getId() );
            if( task != null ) {
                // A repeated cancel returns without running its own callback; only the first
                // onCancel is kept.
                if( task.cancelling ) {
                    return;
                }
                task.cancelling = true;
                task.onFinished = onCancel;
                // An abandoned task has no live runner to signal, so its callback fires when
                // cleanup completes.
                if( !task.abandoned ) {
                    task.runner.cancelTask();
                }
            } else {
                // With no running entry, the callback runs immediately while the lock is still
                // held.
                onCancel.run();
            }
        }
    }

    /**
     * Whether no tasks are currently running.
     */
    public boolean isIdleEnoughForOrderlyAutoShutdown() {
        synchronized( lock ) {
            // Tasks still in abandoned cleanup do not count, because only runningTaskByRunner is
            // checked.
            return runningTaskByRunner.isEmpty();
        }
    }

    private void startNextPendingTask( ImportTaskCategory category ) {
        synchronized( lock ) {
            // After shutdown no new task starts, and queued tasks stay where they are.
            if( shutdown || logic.isShuttingDown() ) {
                return;
            }

            LOG.info( "startNextPendingTask(%s)", category );

            // The runner is chosen before a task is polled, so a task leaves the queue only when a
            // runner can take it.
            ImportTaskRunner runner = getNextRunnerForCategory( category );
            if( runner != null ) {
                ImportTask task = getNextTaskForCategory( category );
                if( task != null ) {
                    // Taking the runner out of the idle list means it cannot be picked again until
                    // handleTaskComplete returns it.
                    boolean isRunnerRemoved = runners.get( category ).remove( runner );
                    assert isRunnerRemoved;
                    startTaskNow( runner, task );
                }
            }
        }
    }

    private ImportTaskRunner getNextRunnerForCategory( ImportTaskCategory category ) {
        ImportTaskRunner runner = getNextRunner( category );
        if( runner == null || runningTaskByRunner.containsKey( runner ) ) {
            LOG.info( "Blocked %s %s %s", category, getRunnerCount( category ), runners.get( category ).size() );
            runner = null;
        }
        return runner;
    }

    private ImportTask getNextTaskForCategory( ImportTaskCategory category ) {
        return queuedTasks.get( category ).poll();
    }

    private void startTaskNow( ImportTaskRunner runner, ImportTask task ) {
        LOG.info( "Starting task %s %s", task, runner.getCategory() );
        RunningTask running = new RunningTask();
        running.task = task;
        running.runner = runner;
        this.runningTaskByRunner.put( runner, running );
        this.runningTasksById.put( task.getId(), running );
        // The callback may arrive on the runner's own thread, so it takes the lock before touching
        // shared state.
        runner.runTask( task, () -> {
            synchronized( lock ) {
                // The identity check drops a completion whose entry was removed by runnerGone or
                // replaced since this task started.
                if( this.runningTaskByRunner.get( runner ) == running ) {
                    if( running.cancelling ) {
                        LOG.info( "Task %s cancellation complete %s", task, runner.getCategory() );
                    } else if( running.suspending ) {
                        LOG.info( "Task %s suspension complete %s", task, runner.getCategory() );
                    } else {
                        LOG.info( "Task %s complete %s", task, runner.getCategory() );
                    }
                    handleTaskComplete( runner, running );
                }
            }
        } );
    }

    private void handleTaskComplete( ImportTaskRunner runner, RunningTask running ) {
        synchronized( lock ) {
            this.runningTaskByRunner.remove( runner );
            this.runningTasksById.remove( running.task.getId() );
            // The runner goes back to the idle pool before startNextPendingTask runs, so the same
            // runner can take the next task at once.
            this.runners.get( runner.getCategory() ).add( runner );
            // The cancel callback, if any, runs while the lock is held.
            running.finished();
            startNextPendingTask( runner.getCategory() );
        }

        // Log outside the lock so we don't lock importer for longer than necessary
        String task = running.task.toString();
        String error = "";
        // A job error wins over cancellation. For example, a cancelled task whose job reports
        // "disk full" logs "failed - disk full".
        error = running.task.getJob().getErrorMessage();
        if( error != null ) {
            error = "failed - " + error;
        } else if( running.cancelling ) {
            error = "cancelled";
        } else {
            error = "complete";
        }
        LOG.info( "task %s %s", task, error );
    }

    public void taskAddedOrUpdated( ImportTask task ) {
        synchronized( lock ) {
            // if not already running kick the scheduler to start any idle runners
            if( !isRunningTask( task ) ) {
                // A task that is already running needs no kick. Otherwise an idle runner may start
                // this task or whichever task heads the queue.
                startNextPendingTask( task.getCategory() );
            }
        }
    }

    public void shutdown() {
        synchronized( lock ) {
            shutdown = true;
            // Only runners that currently hold a task are told to shut down; idle runners get no
            // call.
            for( ImportTaskRunner runner : runningTaskByRunner.keySet() ) {
                runner.shutdown();
            }
        }
    }

    public boolean isRunningTask( ImportTask task ) {
        synchronized( lock ) {
            return runningTasksById.containsKey( task.getId() );
        }
    }

    private void handleAbandonedTask( RunningTask abandonedTask, ScheduledExecutorService cleanupExecutor ) {
        abandonedTask.abandoned = true;
        cleanupAbandonedTask( abandonedTask, cleanupExecutor );
    }

    private void cleanupAbandonedTask( RunningTask abandonedTask, ScheduledExecutorService cleanupExecutor ) {
        // Cleanup actions must be thread safe - retries run on the cleanup executor.
        boolean taskCleanUpSuccessful = abandonedTask.task.tryCleanupAbandonedTask( logic );
        // Retries continue only while cleanup fails and the task is unfinished. A finished task
        // stops retrying even if its cleanup failed.
        if( !taskCleanUpSuccessful && !abandonedTask.task.isFinished() ) {
            LOG.info( "Abandoned task %s failed to cleanup - will retry", abandonedTask.task );
            cleanupExecutor.schedule( () -> {
                cleanupAbandonedTask( abandonedTask, cleanupExecutor );
            }, 5, TimeUnit.SECONDS );
        } else {
            // This part may run on the cleanup executor's thread, so the final bookkeeping takes
            // the lock again.
            synchronized( lock ) {
                this.runningTasksById.remove( abandonedTask.task.getId() );
                abandonedTask.finished();
                if( !abandonedTask.task.isFinished() ) {
                    // An unfinished task goes to the tail of its queue, so another runner can run
                    // it.
                    addTaskToQueue( abandonedTask.task );
                }
                startNextPendingTask( abandonedTask.task.getCategory() );
            }
        }
    }

    /*
     * Get next runner by category, choosing the least loaded runner. Only preferred runners are considered while any are registered.
     */
    private ImportTaskRunner getNextRunner( ImportTaskCategory category ) {
        ImportTaskRunner bestRunner = null;
        // bestLoad matters only once bestRunner is set, and ties keep the earlier runner. For
        // example, loads 2, 1, 1 pick the second runner.
        int bestLoad = 0;

        for( ImportTaskRunner runner : this.runners.get( category ) ) {
            // When the category has no preferred runners registered, every runner qualifies.
            if( getRunnerCount( category ) == 0 || runner.isPreferred() ) {
                int load = runner.getLoad();
                if( bestRunner == null || load < bestLoad ) {
                    bestRunner = runner;
                    bestLoad = load;
                }
            }
        }
        return bestRunner;
    }

    private int getRunnerCount( ImportTaskCategory category ) {
        switch( category ) {
            case PROBE:
                return preferredProbeRunnerCount;
            case PIPE:
                return preferredPipeRunnerCount;
            default:
                // Unreachable with the two current categories.
                return 0;
        }
    }

    private void updateRunnerCount( ImportTaskCategory category, int change ) {
        switch( category ) {
            case PROBE:
                preferredProbeRunnerCount += change;
                break;
            case PIPE:
                preferredPipeRunnerCount += change;
                break;
            default:
                break;
        }
    }

    public void addImportProbeTask( ImportJob job, ProbeResourceDetailsAdto details, ResultHandler<MediaFileConversionInfo> resultHandler ) {
        synchronized( lock ) {
            // Ids come from a shared atomic counter, so the first task gets 1 and probe and pipe
            // tasks never share an id.
            FileProbeImportTask task = new FileProbeImportTask( this.taskId.incrementAndGet(), job, details, resultHandler );
            addTaskToQueue( task );
            // The task is queued before the kick, so it can start at once if a runner is idle.
            taskAddedOrUpdated( task );
        }
    }

    public void addImportPipeTask( ImportJob job, AuditSession auditSession, DownloadPipeResourceDetailsAdto details,
            ResultHandler<DownloadPipeState> resultHandler ) {
        synchronized( lock ) {
            DownloadPipeImportTask task = new DownloadPipeImportTask( this.taskId.incrementAndGet(), job, auditSession, details, resultHandler );
            addTaskToQueue( task );
            taskAddedOrUpdated( task );
        }
    }

    /**
     * Package-private, and the lock is reentrant, so callers that already hold it can call this
     * safely.
     */
    void addTaskToQueue( ImportTask task ) {
        synchronized( lock ) {
            this.queuedTasks.get( task.getCategory() ).add( task );
        }
    }

}
