/*
 * Drives one download task through a small state machine, owning at most one pipe context, local
 * or remote, which is created lazily once the controller is ACTIVE. Callers issue commands through
 * resume, pause and stop. The pipe reports back through pipePaused, pipeStopped and pipeCompleted,
 * which settle the state into PAUSED or STOPPED. State changes happen under the object's monitor,
 * while listener callbacks are handed to callbackExecutor so they run after the lock is released.
 * The controller starts PAUSED, so resume must be called before any pipe can be obtained.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.grid.GridWorkerController;
import com.albenex.pss.manager.model.download.DownloadPipeContext;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.concurrent.Executor;

public class PipeController {
    /**
     * PAUSING and STOPPING are transient: each lasts from the command until the pipe confirms
     * through pipePaused or pipeStopped.
     */
    enum State {
        PAUSING,
        PAUSED,
        STOPPING,
        STOPPED,
        ACTIVE
    }

    private final static Log LOG = Log.makeLog();
    protected final Logic logic;
    private Executor callbackExecutor;
    private PipeControllerListener listener;
    /**
     * listenerIndex counts listener generations, and notifiedStoppedListenerIndex records which
     * generation last heard of the stop. Starting at 1 against 0 lets the first stop notification
     * go out.
     */
    private int listenerIndex =1;
    private int notifiedStoppedListenerIndex;
    private DownloadTaskDto task;
    protected DownloadPipeContext pipe;
    protected State state = State.PAUSED;
    /**
     * Kept so that a listener installed later by replaceListener can still be told why the pipe
     * stopped.
     */
    private DownloadStatus.AbandonCause stopCause;

    public PipeController(Logic logic, Executor callbackExecutor, DownloadTaskDto task, PipeControllerListener listener) {
        this.logic = logic;
        this.callbackExecutor = callbackExecutor;
        this.task = task;
        this.listener = listener;
    }

    /**
     * Only allowed while settled in PAUSED or STOPPED. Bumping listenerIndex marks the new
     * listener as not yet told of a stop, so if the controller is already STOPPED the stop is
     * replayed to it through the executor.
     */
    public synchronized void replaceListener(PipeControllerListener listener) {
        assert state==State.PAUSED || state==State.STOPPED;
        this.listener = listener;
        listenerIndex++;
        if(state==State.STOPPED) {
            callbackExecutor.execute(this::notifyStopped);
        }
    }

    /**
     * Sends at most one stop notification per listener. With listenerIndex 1 and notified 0 the
     * listener is called and notified becomes 1, so a second call returns early. After
     * replaceListener raises the index to 2, the new listener is called once. The callback itself
     * runs outside the lock.
     */
    private void notifyStopped() {
        PipeControllerListener listener;
        synchronized(this) {
            if(listenerIndex==notifiedStoppedListenerIndex)
                return;
            notifiedStoppedListenerIndex = listenerIndex;
            listener = this.listener;
        }
        listener.downloadPipeStopped(stopCause);
    }

    /**
     * Returns null unless ACTIVE. A local pipe is created only when none exists and allowCreation
     * is set, and null comes back if the existing pipe is remote.
     */
    public synchronized LocalDownloadPipeContext getLocalDownloadPipeContext(String requestId, boolean allowCreation) throws IOException {
        if(state!=State.ACTIVE) {
            return null;
        }
        if(pipe==null && allowCreation) {
            pipe = createLocalPipeContext(requestId);
        }
        if(pipe instanceof LocalDownloadPipeContext)
            return (LocalDownloadPipeContext)pipe;
        return null;
    }

    public synchronized void resume(String requestId) {
        switch (state) {
            case STOPPING:
            case STOPPED:
                LOG.info(this+" - Ignoring resume in state: "+state);
                break;
            case PAUSED:
                // Becoming ACTIVE is what lets getLocalDownloadPipeContext or
                // getOrCreateRemoteContext create a pipe when none exists yet.
                state=State.ACTIVE;
                if(pipe!=null)
                    pipe.resume(requestId);
                break;
            default:
                LOG.warn(this+" - Unexpected resume in state: "+state);
                break;
        }
    }

    public synchronized void pause(DownloadStatus.PauseCause cause) {
        switch(state) {
            case ACTIVE:
                cancelRequest();
                // With a pipe, PAUSED is reached only when the pipe calls back. Without one,
                // pipePaused is called at once with zero bytes read, which moves PAUSING to PAUSED
                // and notifies the listener.
                state=State.PAUSING;
                if(pipe!=null)
                    pipe.pause(cause);
                else {
                    pipePaused(0, cause);
                }
                break;
            case STOPPED:
            case PAUSED:
                LOG.info(this+" - Ignoring pause in state: "+state);
                break;
            default:
                LOG.warn(this+" - Unexpected pause in state: "+state);
                break;
        }
    }

    public synchronized void stop(DownloadStatus.AbandonCause cause) {
        switch(state) {
            // No break: ACTIVE cancels the request and then falls into the PAUSING and PAUSED
            // handling.
            case ACTIVE:
                cancelRequest();
            case PAUSING:
            case PAUSED:
                // Without a pipe the stop finishes immediately through pipeStopped, which sees
                // STOPPING and moves to STOPPED.
                state = State.STOPPING;
                if(pipe!=null)
                   pipe.stop(cause);
                else
                    pipeStopped(cause);
                break;
            default:
                // already stopping or stopped
                break;
        }
    }

    /**
     * Called by pause, stop and each pipe callback that changes state, always while the monitor is
     * held.
     */
    protected void cancelRequest() {
        // Hook for subclasses
    }

    public synchronized void pipePaused(final long bytesReadFromStream, DownloadStatus.PauseCause cause) {
        switch (state) {
            case ACTIVE:
            case PAUSING:
                cancelRequest();
                state = State.PAUSED;
                // The lambda reads the listener field when it runs, so a listener replaced in the
                // meantime receives the event.
                callbackExecutor.execute( () -> listener.downloadPipePaused(bytesReadFromStream, cause ));
                break;
            case STOPPED:
            case PAUSED:
                LOG.warn(this+" - Unexpected pipe paused in state: "+state);
                break;
            default:
                // Pause was overtaken by stop. Ignore the pause.
                break;
        }
    }

    public synchronized void pipeStopped(DownloadStatus.AbandonCause cause) {
        switch (state) {
            case ACTIVE:
            case PAUSING:
            case STOPPING:
            case PAUSED:
                cancelRequest();
                // PAUSED is among the accepted states, so a pipe that stops while paused is still
                // recorded. stopCause is set before notifyStopped is scheduled so that it is there
                // to be read.
                state = State.STOPPED;
                stopCause = cause;
                callbackExecutor.execute( () -> notifyStopped() );
                break;

            default:
                // Already stopped. Ignore the stop.
                break;
        }
    }

    public synchronized void pipeCompleted(final DownloadPipeState pipeState) {
        switch (state) {
            case ACTIVE:
            case PAUSING:
            case STOPPING:
                cancelRequest();
                // Completion ends in STOPPED without setting stopCause, and goes straight to the
                // listener rather than through notifyStopped.
                state = State.STOPPED;
                callbackExecutor.execute( () -> listener.downloadPipeCompleted(pipeState));
                break;
            case PAUSED:
                LOG.warn(this+" - Unexpected pipe completed in state: "+state);
                break;
            default:
                // Already stopped. Ignore the notification.
                break;
        }
    }

    /**
     * Not synchronized and not posted to callbackExecutor here. For a local pipe it is already
     * reached through the executor by the adapter in createLocalPipeContext.
     */
    public void pipeProgress(final long bytesReadFromStream) {
        listener.downloadPipeProgress(bytesReadFromStream);
    }

    private LocalDownloadPipeContext createLocalPipeContext(String requestId) throws IOException {
        // The adapter reposts every pipe event onto callbackExecutor before entering this
        // controller's synchronized methods, so the pipe's calling thread never takes this lock
        // itself.
        LocalDownloadPipeContext pipe = new LocalDownloadPipeContext(logic, task, requestId, new PipeControllerListener() {
            @Override
            public void downloadPipePaused(final long bytesReadFromStream, DownloadStatus.PauseCause cause) {
                callbackExecutor.execute(() -> pipePaused(bytesReadFromStream, cause));
            }

            @Override
            public void downloadPipeStopped(DownloadStatus.AbandonCause cause) {
                callbackExecutor.execute(() -> pipeStopped(cause));
            }

            @Override
            public void downloadPipeCompleted(DownloadPipeState state) {
                callbackExecutor.execute(() -> pipeCompleted(state));
            }

            @Override
            public void downloadPipeProgress(final long bytesReadFromStream) {
                callbackExecutor.execute(() -> pipeProgress(bytesReadFromStream));
            }
        });
        return pipe;
    }

    public synchronized RemoteDownloadPipeContext getRemoteContext() {
        // Unlike the creating getters, this returns the remote pipe only while the state is not
        // ACTIVE. It returns null for a local pipe or no pipe.
        if(state!=State.ACTIVE && pipe instanceof RemoteDownloadPipeContext)
            return (RemoteDownloadPipeContext)pipe;

        return null;
    }

    /**
     * Returns the remote context, creating one if there is no pipe yet.
     * Returns null if the controller is not active or the existing pipe
     * is not a remote context.
     *
     * @param worker
     * @param id
     */
    public synchronized RemoteDownloadPipeContext getOrCreateRemoteContext(GridWorkerController worker, long id) {
        if(state!=State.ACTIVE)
            return null;

        if(pipe == null) {
            pipe = new RemoteDownloadPipeContext(worker, id);
        }

        if(pipe instanceof RemoteDownloadPipeContext)
            return (RemoteDownloadPipeContext)pipe;
        return null;
    }

    public DownloadTaskDto getTask() {
        return task;
    }

    @Override
    public String toString() {
        return task.toString();
    }
}
