/*
 * Deletes CRS import-progress records older than a configured age on a schedule, and deletes all
 * records of one import profile on request. start creates the single-thread scheduler and runs the
 * age-based clean-up at the configured delay, period and time unit. shutdown stops the scheduler
 * and does nothing if start never ran. Each deletion uses its own database context and commits it
 * on success. A failure is logged and raised as a CRS warning rather than thrown, which also keeps
 * scheduleAtFixedRate from cancelling the later runs.
 */
package com.albenex.pss.manager.logic.crs;

import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class CRSImportProgressService {
    private static final Log LOG = Log.makeLog();
    private final Logic logic;

    /**
     * Null until start runs.
     */
    private ScheduledExecutorService executor;

    CRSImportProgressService(Logic logic){
        this.logic = logic;
    }

    public void start(){
        ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("crs_import_progress_service", false);
        ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(threadNamer, true, 0);

        executor = Executors.newScheduledThreadPool(1, poolThreadFactory);
        executor.scheduleAtFixedRate(this::deleteObsoleteRecords, logic.getInitSettings().getCrsImportProgressServiceDelay(),
                logic.getInitSettings().getCrsImportProgressServicePeriod(), logic.getInitSettings().getCrsImportProgressServiceTimeUnit());
    }

    public void shutdown(){
        LOG.info("Shutting down CRS Import Progress Service");

        if(executor != null) {
            executor.shutdownNow();
        }
    }

    public void deleteObsoleteRecords(){
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            // Example: with a clean-up time of 30 minutes, every record dated more than 30 minutes
            // before now is deleted.
            Date dateBefore = Date.from(Instant.now().minus(Duration.ofMinutes(logic.getInitSettings()
                    .getCrsImportProgressCleanUpTimeInMinutes())));

            ctxt.db.crsImportProgress.deleteBefore(dateBefore);
            ctxt.commit();
        } catch (Throwable e) {
            LOG.error(e, "Error running CRS import progress clean-up: %s", e.getMessage());
            logic.crsLogic().addCRSWarning();
        }
    }

    public void deleteImportProgressRecords(ImportProfile importProfile){
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            // Removes the profile's records whatever their age.
            ctxt.db.crsImportProgress.delete(importProfile);
            ctxt.commit();
        } catch (Throwable e) {
            LOG.error(e, "Error running CRS import progress clean-up: %s", e.getMessage());
            logic.crsLogic().addCRSWarning();
        }
    }
}
