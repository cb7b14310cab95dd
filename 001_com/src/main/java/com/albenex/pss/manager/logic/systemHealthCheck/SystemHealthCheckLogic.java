/*
 * Runs a health-check hook script on a repeating schedule and turns its exit code and output into
 * a system warning and a message for the UI. initialise checks that the script exists and that
 * both periods are positive, runs one check at once, and then the check keeps rescheduling itself
 * through logic.scheduleLongTask. runHealthCheckOnce stores the result and message in fields that
 * the getters read. Listeners are notified, and file spaces rechecked, only when the result code
 * or the formatted message differs from the previous run.
 */
package com.albenex.pss.manager.logic.systemHealthCheck;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.monitor.SystemHealthCheckWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.util.OsToLog;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.LineCollector;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Mutex;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.concurrent.TimeUnit;

public class SystemHealthCheckLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();
    private static final String SYSTEM_HEALTH_CHECK = "System Health Check";
    private static final String MESSAGE_START = "Message:";
    private boolean showButton;
    /**
     * Held only while the script runs and its output is parsed; the warning handling and change
     * detection that follow run outside the lock.
     */
    protected Mutex mutex = new Mutex();
    private Runnable task;
    private int result;
    private UiBundle.MessageFormatArgs message;
    private int healthyPeriod;
    private int errorPeriod;
    /**
     * Delay in seconds before the next scheduled run, set by every runHealthCheckOnce call.
     */
    private int period;
    /**
     * Starts at 0, so a first run that reports 0 with an unchanged message fires no state change.
     */
    private int previousResult;
    private UiBundle.MessageFormatArgs previousMessage;

    public SystemHealthCheckLogic(final Logic logic, final PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    public void initialise() {
        try {
            final File hookFile = OsUtil.getHookScriptFile(OsUtil.Hook.HEALTH_CHECK);
            if (!hookFile.exists()) {
                LOG.info(String.format(
                        "System health check script %s does not exists. Will not continue with system health checks",
                        hookFile.getPath()));
                return;
            }
        } catch (final FileNotFoundException e) {
            LOG.error("No system health check script found. Cannot continue with system health check");
            return;
        }
        healthyPeriod = getInitSettings().getHealthCheckPeriodSecs();
        errorPeriod = getInitSettings().getHealthCheckErrorPeriodSecs();
        previousResult = 0;
        previousMessage = null;
        // With a zero or negative period, task stays null and showButton stays false, so no check
        // is ever scheduled.
        if (healthyPeriod <= 0 || errorPeriod <= 0) {
            LOG.error(
                    "System health check period cannot be set below 1. Set these values to equal or greater than 1 and restart the system to start the health checks.");
            return;
        }
        // Stored as a method reference so that each run schedules the same runnable again, which
        // forms the repeating loop.
        task = this::runHealthCheckContinuous;
        showButton = true;
        // The first check runs synchronously on the calling thread, and the scheduling starts from
        // there.
        runHealthCheckContinuous();

    }

    private void runHealthCheckContinuous() {
        runHealthCheckOnce();
        // period is read after runHealthCheckOnce has set it. For example, a result of 2 with an
        // error period of 30 schedules the next run in 30 seconds. Calling runHealthCheckOnce
        // directly does not schedule anything.
        logic.scheduleLongTask(task, period, TimeUnit.SECONDS);
    }


    public void runHealthCheckOnce() {

        try (final Mutex.MutexLock ignored = mutex.lock()) {
            LOG.info("Starting system health check");
            final StringBuilder messageLines = new StringBuilder();
            // One filter collects the script's output lines into messageLines for parsing, and the
            // other copies output to the log.
            ProcessUtils.FilterFactory[] messageLineFactory = {new ProcessUtils.FilterFactory() {
                @Override
                public FilterOutputStream createFilter(OutputStream os) {
                    return new LineCollector(os, messageLines);
                }
            }};
            ProcessUtils.FilterFactory[] writeToLogFactory = { new OsToLog.OsToLogFilterFactory() };
            result = OsUtil.runHookScriptWithResult(OsUtil.Hook.HEALTH_CHECK, null, messageLineFactory, writeToLogFactory);

            // A result of -1 is logged here and then also reaches the default branch of the switch
            // below.
            if (result == -1) {
                LOG.error("Failed to find or read health check file.");
            }

            final BufferedReader br = new BufferedReader(new StringReader(messageLines.toString()));
            String line;
            String latestMessage = null;
            try {
                // Only the last line starting with "Message:" is kept, trimmed. For example,
                // "Message:  disk low " gives "disk low", while a blank remainder gives null and
                // so the default message.
                while ((line = br.readLine()) != null) {
                    if (line.startsWith(MESSAGE_START)) {
                        latestMessage = StringUtil.trimToNull(line.substring(MESSAGE_START.length(), line.length()));
                    }
                }
            } catch (final IOException e) {
                LOG.error(e, "Failed to read message from Hook script");
            }

            if (latestMessage == null) {
                message = UiBundle.Key.SystemHealthCheckWarningDefaultMessage.noArgs();
            } else {
                message = UiBundle.Key.SystemHealthCheckWarningMessage.addArgs(latestMessage);
            }
        }

        // Resetting the period on every run means recovery from an error returns to the healthy
        // period. Result 1 keeps the healthy period too.
        period = healthyPeriod;

        switch (result) {
            case 0:
                LOG.info("System health check complete. No errors found");
                clearSystemWarning();
                break;
            case 1:
                raiseSystemWarning(UiBundle.Key.SystemHealthCheckWarningWarningTitle.noArgs(), message);
                break;
            case 2:
                raiseSystemWarning(UiBundle.Key.SystemHealthCheckWarningErrorTitle.noArgs(), message);
                period = errorPeriod;
                break;
            // Unrecognised codes, including -1, neither raise nor clear a warning, so any earlier
            // warning stays in place.
            default:
                LOG.error(
                        "health-check script returns a result not recognised by VideoManager. The result 0, 1 or 2 must be returned.");
                break;
        }

        // Messages are compared as formatted strings, so a repeated script message with the same
        // exit code does not notify listeners again.
        if (result != previousResult || !StringUtil.areEqual(logic.getServerBundle().formatString(message),
                logic.getServerBundle().formatString(previousMessage))) {
            logic.fileStorageLogic().checkAllFileSpaces(false);
            listeners.fireSystemHealthCheckStateChanged();
            previousResult = result;
            previousMessage = message;
        }

    }

    public int getResult() {
        return result;
    }

    public UiBundle.MessageFormatArgs getMessage() {
        return message;
    }

    /**
     * Only exit code 2 counts as a system error; a result of 1 is a warning only.
     */
    public boolean hasSystemError() {
        return result == 2;
    }

    public boolean showButton() {
        return showButton;
    }

    protected void raiseSystemWarning(final UiBundle.MessageFormatArgs title, final UiBundle.MessageFormatArgs description) {
        LOG.error("Raising SystemWarning: %s, %s", logic.getServerBundle().formatString(title), logic.getServerBundle().formatString(description));
        final SystemHealthCheckWarning failure = new SystemHealthCheckWarning(Warning.WarningCode.SYSTEM_HEALTH_CHECK, SYSTEM_HEALTH_CHECK, title, description);
        logic.addWarning(failure);
    }

    protected void clearSystemWarning() {
        // Built with the same code and name as the warning raised above, but with no title or
        // description.
        final SystemHealthCheckWarning failure =
                new SystemHealthCheckWarning(Warning.WarningCode.SYSTEM_HEALTH_CHECK, SYSTEM_HEALTH_CHECK, null, null);
        logic.clearWarning(failure);
    }

}
