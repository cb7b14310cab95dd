/*
 * Sends commands to one agent target and also acts as its TracingExecutor, passing every executor
 * method on to an executor bound to targetId. sendCommand looks up the current session from the
 * subclass. With no session the command is abandoned; otherwise it gets a fresh id and goes to the
 * session.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.TracingExecutor;
import com.albenex.pss.util.TracingExecutorWithContext;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class ExternalAgentCommandProcessor implements TracingExecutor {

    private String target;
    private String targetId;
    private Log log;

    private TracingExecutor executor;

    public ExternalAgentCommandProcessor(String target, String targetId, Log log, TracingExecutorWithContext executor) {
        this.target = target;
        this.targetId = targetId;
        this.log = log;
        // The executor passed in is wrapped once with targetId as context, and only the wrapped
        // instance is kept.
        this.executor = executor.withContext(targetId);
    }

    public abstract ExternalAgentSession getAgentSession();


    @Override
    public void execute(String reason, Runnable runnable) {
        executor.execute(reason, runnable);
    }

    @Override
    public ScheduledFuture<?> schedule(String reason, Runnable runnable, long delay, TimeUnit unit) {
        return executor.schedule(reason, runnable, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(String reason, Runnable runnable, long initialDelay, long delay, TimeUnit unit) {
        return executor.scheduleWithFixedDelay(reason, runnable, initialDelay, delay, unit);
    }

    public void sendCommand(final ExternalAgentCommand cmd) {
        ExternalAgentSession session = getAgentSession();

        // With no session, ABANDONED is delivered through the executor rather than by calling
        // finished directly.
        if (session == null) {
            log.info("%s %s Insta-abandoned send command %s", target, targetId, cmd);
            executor.execute("cmd-not-sent", new Runnable() {
                @Override
                public void run() {
                    cmd.finished(ExternalAgentCommand.Result.ABANDONED);
                }
            });
        } else {
            // A new id is written into the command's DTO before every send, so a command sent
            // again gets a different id.
            cmd.getCommandAdto().id = ExternalAgentSession.getNextCommandId();
            log.info("%s %s Send command %s", target, targetId, cmd);
            session.sendCommand(cmd);
        }
    }

}
