package com.albenex.pss.manager.logic.userImport;

import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.UserImportSettings;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 *  Class which holds scheduling implementation for UserImportLogic
 *  Provides ability to schedule, update or cancel user import tool scheduled tasks
 */
public class UserImportScheduler {

    /**
     * Runs imports at set times of day on a single scheduler thread, rescheduling after each run.
     */
    private final static Log LOG = Log.makeLog();
    private final Logic logic;
    private final ScheduledExecutorService executor;
    private List<LocalTime> activeHoursOfDay;
    private ScheduledFuture<?> checkScheduledTaskCallback;
    /**
     * Guards activeHoursOfDay changes and checkScheduledTaskCallback cancellation; schedule itself
     * does not hold this lock.
     */
    protected final Object mutex = new Object();

    public UserImportScheduler(Logic logic) {
        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.logic = logic;

        UserImportSettings userImportSettings = logic.getSettings().getUserImportToolSettings();
        if (userImportSettings.userImportSchedule != null && userImportSettings.userImportSchedule.enabled) {
            // Stays null when scheduling is disabled at construction; schedule would then fail
            // until updateHoursOfDay sets it.
            activeHoursOfDay = userImportSettings.userImportSchedule.hoursOfDay;
        }
    }

    public void shutdown() {
        try {
            cancelScheduledTask();

            executor.shutdownNow();
            // Waits at most 5 seconds; a task that has not ended by then carries on.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (Throwable t) {
            LOG.error(t, "Error shutting user import scheduler");
        }
    }

    /**
     * Schedule action as a runnable to execute within a system thread
     * @param userImportSettings  user import settings which handle scheduling
     * @param userImportToolApiKey  API key of type USER_IMPORT_TOOL
     */
    public void schedule(UserImportSettings userImportSettings, ApiKey userImportToolApiKey) {
        if (executor.isShutdown())
            return;

        Runnable taskWrapper = () -> {
            try {
                logic.userImportLogic().run(userImportSettings, userImportToolApiKey, false);
            } catch (SAXException | TransformerException | ParserConfigurationException e){
                LOG.error(e,"Configuration file invalid");
            } catch (IOException e) {
                LOG.error(e,"Configuration file cannot be found");
            } catch (UserImportUnsupportedFeature e){
                LOG.error(e,"Unsupported feature");
            } finally {
                // Rescheduling comes right after run returns or fails; run only starts a worker, so the
                // next delay is measured from the launch, not from when the tool finishes.
                schedule(userImportSettings, userImportToolApiKey);
            }
        };

        long delay = computeNextDelay(activeHoursOfDay);
        // Replaces the stored future without cancelling the previous one; callers cancel first
        // where needed.
        checkScheduledTaskCallback = executor.schedule(taskWrapper, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Compute delay after which next user import tool execution is scheduled
     * @param hoursOfDay  param based on which next run will be scheduled
     * @return  long which represents delay in milliseconds
     */
    private long computeNextDelay(List<LocalTime> hoursOfDay) {
        boolean scheduleForNextDay = true;
        LocalDateTime now = LocalDateTime.now();
        ZonedDateTime zonedNow = ZonedDateTime.of(now, ZoneId.systemDefault());
        ZonedDateTime zonedNextTarget = null;
        // Takes the first listed hour that is not yet past, so the list must be in ascending
        // order; for example, at 10:30 with [09:00, 12:00] the next run is at 12:00.
        for (LocalTime hourOfDay: hoursOfDay) {
            zonedNextTarget = zonedNow.with(hourOfDay);
            // A time equal to now counts as still ahead, which gives a delay of 0.
            if (zonedNow.compareTo(zonedNextTarget) <= 0 ) {
                scheduleForNextDay = false;
                break;
            }
        }
        if (scheduleForNextDay) {
            // When every hour has passed, the next run is at the first listed hour tomorrow; for
            // example, at 23:00 with [09:00] that is 10 hours ahead. An empty list throws here.
            zonedNextTarget = zonedNow.with(hoursOfDay.get(0)).plusDays(1) ;
        }
        Duration duration = Duration.between(zonedNow, zonedNextTarget);
        return duration.toMillis();
    }

    /**
     * Compare currently active hours of day based on which scheduling is being handled and one
     * defined in passed settings. If a difference is identified active hours will be updated
     * and currently scheduled event will be canceled
     *
     * @param userImportSettings  user import settings which handle scheduling
     */
    public void updateHoursOfDay(UserImportSettings userImportSettings) {
        synchronized (mutex) {
            if (userImportSettings.userImportSchedule != null && userImportSettings.userImportSchedule.enabled) {
                // This is a reference comparison, so a new list with the same hours still cancels
                // the pending task.
                if (activeHoursOfDay != userImportSettings.userImportSchedule.hoursOfDay) {
                    cancelScheduledTask();
                }
                activeHoursOfDay = userImportSettings.userImportSchedule.hoursOfDay;
            }
        }
    }

    /**
     * Cancel scheduled task
     *
     */
    public void cancelScheduledTask() {
        synchronized (mutex) {
            if (checkScheduledTaskCallback != null) {
                // The argument false lets a run that has already started finish.
                checkScheduledTaskCallback.cancel(false);
                checkScheduledTaskCallback = null;
            }
        }
    }
}
