/*
 * Runs one import task at a time on a new daemon thread in the current process and reports
 * completion through the listener. The interrupted flag is guarded by this object's monitor.
 * Cancel and suspend set it so the thread skips an unstarted task or stays quiet about the error,
 * and the thread's finally block clears it for the next task. getLoad always returns zero, so when
 * the scheduler chooses among these runners, list order decides.
 */
package com.albenex.pss.importer.task;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

public class LocalImportTaskRunner implements ImportTaskRunner {

    private static final Log LOG = Log.makeLog();
    private final Logic logic;
    private final ImportTaskCategory category;
    private final boolean preferred;
    private Thread runningThread;
    private boolean interrupted;
    private boolean suspending;
    /**
     * Still points at the last task after it ends. cancelTask tells whether a task is running by
     * checking runningThread, which the thread clears.
     */
    ImportTask runningTask;

    public LocalImportTaskRunner( Logic logic, ImportTaskCategory category, boolean preferred ) {
        this.logic = logic;
        this.category = category;
        this.preferred = preferred;
    }

    @Override
    public ImportTaskCategory getCategory() {
        return this.category;
    }

    @Override
    public boolean isPreferred() {
        return this.preferred;
    }

    @Override
    public void runTask( ImportTask task, ImportTaskListener listener ) {
        this.runningTask = task;
        this.runningThread = new Thread( () -> {
            try {
                synchronized( this ) {
                    // A cancel that lands before the thread gets here leaves the task unrun, but
                    // the listener is still called.
                    if( interrupted ) {
                        return;
                    }
                }
                task.run( logic );
            } catch( Throwable t ) {
                synchronized( this ) {
                    // Errors raised after a cancel or suspend are expected and are not logged.
                    if( !interrupted ) {
                        LOG.error( t, "Error running task" );
                    }
                }
            } finally {
                synchronized( this ) {
                    runningThread = null;
                    // Resetting interrupted keeps the next runTask on this runner from being
                    // treated as cancelled. The listener is then called outside the monitor.
                    interrupted = false;
                }
                if( listener != null ) {
                    listener.taskComplete();
                }
            }
        } );
        this.runningThread.setName( "import-" + task.getCategory() + "-" + task.getJob().getSignature() );
        this.runningThread.setDaemon( true );
        this.runningThread.start();
    }

    @Override
    public synchronized void cancelTask() {
        // Cancel is ignored once a suspension has been requested, and when no thread is running.
        if( !this.suspending && this.runningTask != null && this.runningThread != null ) {
            this.interrupted = true;
            this.runningTask.interrupt( false );
            this.runningThread.interrupt();
        }
    }

    public synchronized void suspendTask() {
        if( this.runningTask != null && this.runningThread != null ) {
            this.suspending = true;
            this.interrupted = true;
            // interrupt(true) tells the task this is a suspension rather than a cancel, before the
            // thread itself is interrupted.
            this.runningTask.interrupt( true );
            this.runningThread.interrupt();
        }
    }

    @Override
    public void shutdown() {
        suspendTask();
    }

    @Override
    public int getLoad() {
        return 0;
    }
}
