/*
 * Manages report jobs: creating, updating, retrying and deleting them in database transactions,
 * writing audit entries, and firing listener events once each transaction has closed. It also
 * reserves and releases file-store space for job output. On a node where gridLogic reports
 * isDbCore, the constructor first fails any jobs left generating, then starts a ReportThread. That
 * thread pulls jobs through getNextPendingReportJob, reserves space with reserveSpaceForReportJob
 * and saves progress through updateReportJob. addReportJob and retryReportJob wake the thread
 * through checkForPendingJobs. Finished CSV output can be copied into an auto-copy file space
 * under a path built from placeholder fields.
 */
package com.albenex.pss.manager.logic.report;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.filestore.ReservationLogicHelper;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.UserPairingType;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.auditentries.AuditEntriesReportHandler;
import com.albenex.pss.manager.webserver.api.dto.AuditEntryReportConfigAdto;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

public class ReportLogic extends BaseLogic {

    public static final LocalTime DEFAULT_REPORT_START_OF_DAY = LocalTime.MIDNIGHT;

    /**
     * Parses a job's JSON config into an AuditEntryReportConfigAdto in addReportJob.
     */
    private final static Gson GSON = MetadataGsonBuilder.createSimpleGson();

    private static final Log LOG = Log.makeLog();

    private final ReservationLogicHelper reservationHelper;

    /**
     * Null on nodes that are not the database core, and again after shutdown; callers that wake it
     * check for null first.
     */
    private ReportThread reportThread;


    public ReportLogic(final Logic logic, final PssServerListenerSet listeners,
                       final ReservationLogicHelper reservationHelper) {
        super(logic, listeners);
        this.reservationHelper = reservationHelper;
        // Only the database core processes reports, and leftover generating jobs are failed before
        // the worker starts polling.
        if (logic.gridLogic().isDbCore()) {
            markGeneratingReportsAsFailed();
            reportThread = new ReportThread(logic.getInitSettings(), logic, listeners);
            reportThread.start();
        }
    }

    /**
     * Stops and joins the worker, then drops the reference so later add and retry calls skip
     * waking it.
     */
    public void shutdown() {
        if (reportThread != null) {
            reportThread.shutdown();
        }
        reportThread = null;
    }

    public List<ReportJob> findReportJobs() {
        try (final PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.reportJobs.find();
        }
    }

    /**
     * Returning null on non-core nodes makes the worker loop wait instead of processing.
     */
    public ReportJob getNextPendingReportJob() {
        if (!logic.gridLogic().isDbCore()) {
            return null;
        }
        try (final PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.reportJobs.getNextPending();
        }
    }

    /**
     * Saves the job under a row lock and keeps the file-space accounting in step within one
     * commit. If the caller's size is null but the saved job still has a size, the output is gone
     * and the reservation is released. A non-null size updates the reserved object's size, but
     * only once the job is no longer generating.
     */
    public ReportJob updateReportJob(final ReportJob job, final AuditSession auditSession) {
        final ReportJob result;
        try (final PssHibernateThreadContext ctxt = getContext()) {
            // Captured before doUpdateReportJob copies the caller's fields onto the locked row, so
            // the branch below tests what the caller sent.
            final Long reportedSize = job.getSize();
            result = doUpdateReportJob(ctxt, job, auditSession, false);
            if (reportedSize == null) {
                if (result.getSize() != null) {
                    // The data has been deleted from the report
                    reservationHelper.doUnreserveSpace(ctxt, result, false);
                }
            } else {
                if (!result.isGenerating()) {
                    reservationHelper.doUpdateFileSpaceObjectSize(ctxt, result, reportedSize);
                }
            }
            ctxt.commit();
        }
        // Listeners are told only after the transaction has committed and closed.
        listeners.fireReportJobUpdated(result);
        return result;
    }

    /**
     * Both flags compare stored state with the incoming job, so they must be computed before
     * updateFrom overwrites it. A deletion sets its time and is audited only the first time, so an
     * already deleted job gets neither again. The finish audit fires only on the not-finished to
     * finished transition, and deletion takes precedence over it.
     */
    private ReportJob doUpdateReportJob(
            final PssHibernateThreadContext ctxt,
            final ReportJob job,
            final AuditSession auditSession,
            final boolean deletion) {
        final ReportJob updatedJob = ctxt.db.reportJobs.getLocked(job);
        final boolean delete = !updatedJob.isDeleted() && deletion;
        final boolean finished = !updatedJob.isFinished() && job.isFinished();
        updatedJob.updateFrom(job);
        if (delete) {
            updatedJob.setDeletionTime(new Date());
            logic.auditLogic().logAudit(
                    AuditEntryBuilder.create(auditSession).withAffectedReportJob(job), AuditTemplateType.REPORT_DELETE, job.getName());
        } else if (finished) {
            logic.auditLogic().logAudit(
                    AuditEntryBuilder.create(auditSession).withAffectedReportJob(job), AuditTemplateType.REPORT_FINISHED, job.getName(), job.getStatus().name().toLowerCase());
        }
        return updatedJob;
    }

    /**
     * A scheduled job is linked to its schedule, and the schedule's next period end is advanced in
     * the same transaction. For audit-entry reports the JSON config is turned into a filter so
     * that the audit text records the search filters. An empty filter string uses the no-filter
     * template instead.
     */
    public ReportJob addReportJob(
            final ReportJob job,
            final ScheduledReport scheduledReport,
            final AuditSession auditSession) {
        try (final PssHibernateThreadContext ctxt = getContext()) {
            assert auditSession != null;
            if (scheduledReport != null) {
                job.setScheduledReport(scheduledReport);
                logic.scheduledReportLogic().updateScheduledReportNextPeriodEnd(scheduledReport, false);
            }
            ctxt.db.reportJobs.add(job);
            if (job.getType() == ReportType.AUDIT_ENTRIES) {
                AuditEntryReportConfigAdto config = GSON.fromJson(job.getConfig(), AuditEntryReportConfigAdto.class);
                AuditEntryFilter.Builder builder = AuditEntriesReportHandler.filterBuilderFromConfig(config, logic);
                String searchFilters = builder.createAuditString();
                if (StringUtil.isEmpty(searchFilters)) {
                    logic.auditLogic().logAudit(
                            AuditEntryBuilder.create(auditSession).withAffectedReportJob(job),
                            AuditTemplateType.REPORT_CREATE_NO_FILTER, job.getName());
                } else {
                    logic.auditLogic().logAudit(
                            AuditEntryBuilder.create(auditSession).withAffectedReportJob(job),
                            AuditTemplateType.REPORT_CREATE_FILTER, job.getName(), searchFilters);
                }
            } else {
                logic.auditLogic().logAudit(
                        AuditEntryBuilder.create(auditSession).withAffectedReportJob(job), AuditTemplateType.REPORT_CREATE_ADD_JOB, job.getName());
            }
            ctxt.commit();
        }
        // The worker is null when this node is not the core or has been shut down.
        if (reportThread != null) {
            reportThread.checkForPendingJobs();
        }
        listeners.fireReportJobAdded(job);
        return job;
    }

    /**
     * Resets the job and deletes its output directory at once, releasing its reservation without
     * keeping the old size. If the exclusive directory lock cannot be taken, the method logs and
     * returns with nothing committed, audited or announced.
     */
    public void retryReportJob(ReportJob job, final AuditSession auditSession) {
        // use a top-level transaction that runs immediately because of deleteAndUnreserveReportDir
        try (final PssHibernateThreadContext ctxt = getOuterContext(true)) {
            job = ctxt.db.reportJobs.get(job);
            job.prepareForRetry();
            deleteAndUnreserveReportDir(ctxt, job, false, true);
            ctxt.commit();
        } catch (FileStoreLockException e){
            LOG.error("Couldn't retry report job - failed to acquire lock on file");
            return;
        }
        String message = "Retry Report Job: " + job.getName();
        logic.log(AuditLog.reportEvent(AuditEntry.EventType.REPORT_RETRY, auditSession, job, message));

        if (reportThread != null) {
            reportThread.checkForPendingJobs();
        }
        listeners.fireReportJobUpdated(job);
    }

    /**
     * Each job gets its own top-level transaction, so a lock failure skips only that job. The
     * count includes jobs with no file space, but not jobs whose lock failed. Output directories
     * are deleted eventually, and the old size is kept on unreserve. Deleted-job events fire only
     * after every transaction has finished.
     */
    public int deleteReportJobs(final List<ReportJob> jobs, final AuditSession auditSession) {
        int deletedFilesCount = 0;
        List<ReportJob> updatedJobs = new ArrayList<>();
        for (ReportJob job : jobs) {
            try (final PssHibernateThreadContext ctxt = getOuterContext(true)) {
                job = ctxt.db.reportJobs.get(job);
                if (job.getFileSpace() != null) {
                    deleteAndUnreserveReportDir(ctxt, job, true, false);
                }
                deletedFilesCount++;
                final ReportJob updatedJob = doUpdateReportJob(ctxt, job, auditSession, true);
                updatedJobs.add(updatedJob);
                ctxt.commit();
            } catch (FileStoreLockException e){
                LOG.info("Couldn't delete report %s - couldn't lock report", job.getSignature());
            }
        }

        for (ReportJob job : updatedJobs) {
            listeners.fireReportJobDeleted(job);
        }
        return deletedFilesCount;
    }

    /**
     * Rejects any path with a dot segment or a trailing dot with a 404, before any lock is taken.
     * A single leading slash is stripped so the path is relative to the report directory. For
     * example, "/summary/index.html" becomes "summary/index.html", while "a/../b" and "/.hidden"
     * are rejected.
     */
    public LockedFileStoreFile getFileFromReportJob(ReportJob report, String path, String subDir) throws FileStoreLockException {
        if (path.endsWith(".")
                || path.contains("..")
                || path.contains("/.")
                || path.contains("./")) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        LockedFileStoreFile file = null;
        LockedFileStoreDir dir = null;
        try {
            dir = logic.getLockedFileStoreDir(report);
            if (!StringUtil.isEmpty(subDir)) {
                dir = dir.subdirTakingLock(subDir);
            }
            file = dir.fileTakingLock(path);
            LOG.info("Report path %s, displaying file %s", path, file);
            final LockedFileStoreFile result = file;
            file = null;
            return result;
        } finally {
            // The directory lock is always closed. The file lock is closed only on failure;
            // on success the returned file keeps its lock and the caller owns it.
            IoUtil.close(file, dir);
        }
    }

    /**
     * Fails fast with FilesystemFull when no file space of the job's category is active. Otherwise
     * it retries the reservation in a loop. Each FilesystemFull deletes one auto-purge candidate
     * older than the configured minimum age, through deleteReportJobs, and tries again. The
     * original exception is rethrown when there is no candidate or the candidate could not be
     * deleted.
     */
    public ReportJob reserveSpaceForReportJob(ReportJob job, long maxBytesUsedEstimate) throws FileStoreUnavailableException, FilesystemFull {
        logic.checkNotFrozen();
        boolean isAnyReportFileSpaceActive = logic.fileStorageLogic().isFileSpaceActive(job.getFileSpaceCategory());
        if (!isAnyReportFileSpaceActive) {
            throw new FilesystemFull(job.getFileSpaceCategory(), maxBytesUsedEstimate);
        }
        // use a top-level transaction that runs immediately so that the fileStorage gets saved immediately
        try (final PssHibernateThreadContext ctxt = getOuterContext(true)) {
            while (true) {
                try {
                    // The job is re-read on every pass so the reservation works on the current
                    // stored row.
                    job = ctxt.db.reportJobs.get(job);
                    reservationHelper.doReserveSpace(ctxt, job, maxBytesUsedEstimate, true, null);
                    ctxt.commit();
                    return job;
                } catch (FilesystemFull fx) {
                    ReportJob oldJob = ctxt.db.reportJobs.getAutopurgeCandidate(getSettings().getReportsAutoDeleteMinAge());
                    if (oldJob == null || deleteReportJobs(Collections.singletonList(oldJob), AuditSession.SYSTEM) == 0) {
                        throw fx;
                    }
                }
            }
        }
    }

    /**
     * mark generating as failed as they were stopped mid creation and we don't want to try restarting
     */
    private void markGeneratingReportsAsFailed() {
        // This runs once per installation: the flag is set at the end, so later startups skip it.
        // Built-in audit users are set up first, ahead of the SYSTEM audit entries that
        // updateReportJob may write for each failed job.
        try (final PssHibernateThreadContext ctxt = getContext()) {
            ctxt.db.auditUsers.initialiseBuiltInAuditUsers();
            InstallationFlags installationFlags= ctxt.db.installationFlags.get();
            if (!installationFlags.isMarkGeneratingReposrtAsFailed()) {
                final List<ReportJob> reportJobs = ctxt.db.reportJobs.find();
                for (ReportJob reportJob : reportJobs) {
                    if (reportJob.isGenerating()) {
                        LOG.info("ReportJob %s marked as %s", reportJob.getName(), ReportJob.ReportStatus.FAILED);
                        reportJob.reportFailed("Set as failed");
                        updateReportJob(reportJob, AuditSession.SYSTEM);
                    }
                }
                LOG.info("Marking generating report jobs as failed completed.");
                installationFlags.setMarkGeneratingReposrtAsFailed(true);
            }
            ctxt.commit();
        }
    }

    /**
     * Does nothing when the job has no file space. Otherwise it takes the exclusive directory
     * lock, and a lock failure propagates to the caller. It then deletes now or eventually
     * according to deleteImmediately, unreserves the space and commits while the lock is still
     * held.
     */
    private void deleteAndUnreserveReportDir(
            final PssHibernateThreadContext ctxt, final ReportJob job, final boolean keepOldSize, final boolean deleteImmediately) throws FileStoreLockException {
        if (job.getFileSpace() != null) {
            try (ExclusiveFileStoreDir dir = logic.fileStorageLogic().getExclusiveStoreDir(job)) {
                if (deleteImmediately) {
                    dir.deleteNow();
                } else {
                    dir.deleteEventually();
                }
                reservationHelper.doUnreserveSpace(ctxt, job, keepOldSize);
                ctxt.commit();
            }
        }
    }

    /**
     * Stops the background worker first, so the given job runs on the calling thread without the
     * loop competing for jobs.
     */
    public void processTestJob(ReportJob testJob) throws Throwable {
        reportThread.shutdown();
        reportThread.processJob(testJob);
    }

    /**
     * Does nothing when the job has no auto-copy path. It throws when no active auto-copy file
     * space exists. Otherwise it copies "<fileBaseName>.csv" from the report directory into the
     * space's root, or into a subdirectory built from the placeholders. Any failure is rethrown as
     * a plain Exception carrying the original message.
     */
    public void copyCsvReportToAutoCopyFolderIfRequired(ReportJob report, ExclusiveFileStoreDir reportDir) throws Exception{
        // no autocopy to do
        if (report.getAutoCopyFilePath() == null){
            return;
        }

        if(!doesFileSpaceExist()){
            LOG.info("There is no Report Auto-Copy file space to copy to.");
            throw new Exception("Required file space not present.");
        }

        String fileName = report.getFileBaseName() + ".csv";
        ExclusiveFileStoreDir targetDir = null;
        try (ExclusiveFileStoreDir targetFileStoreDir = logic.fileStorageLogic().getLockedReportAutoCopyFileStoreDir()){
            final String subDirFilePath = parseSubDirectoryPathFromAutoCopyFields(report.getAutoCopyFilePath(), report);
            targetDir = targetFileStoreDir;
            // An empty auto-copy path leaves the file in the root of the auto-copy space.
            if(StringUtil.isNotEmpty(report.getAutoCopyFilePath())){
                targetDir = targetFileStoreDir.subdir(subDirFilePath);
            }
            ExclusiveFileStoreFile targetFile = targetDir.file(fileName);
            ExclusiveFileStoreFile fileStoreFile = reportDir.file(report.getFileBaseName() +".csv");
            LOG.info(String.format("Report Auto-Copy copying %s to %s", report.getFileBaseName(), targetFile.getDirectAccessFile().getAbsolutePath()));
            logic.fileStorageLogic().copyFile(fileStoreFile, targetFile);
        }catch (Exception e){
            throw new Exception("Scheduled report auto copy failed. " + e.getMessage());
        } finally {
            if(targetDir != null){
                targetDir.close();
            }
        }
    }

    public boolean doesFileSpaceExist(){
        return logic.fileStorageLogic().doesActiveReportAutoCopyFileSpaceExist();
    }

    /**
     * Replaces each placeholder in turn. FILE_NAME becomes the report name without its data range,
     * START_DATE becomes the short start date, and REPORT_TYPE becomes the type's shortName.
     * Slashes in the name and date become underscores so they do not add directory levels; for
     * example, a name "A/B" under "Audit/{FILE_NAME}" gives "Audit/A_B". The name goes through
     * quoteReplacement because replaceAll would read "$" or "\" in it as group syntax.
     */
    public String parseSubDirectoryPathFromAutoCopyFields(String filePath, ReportJob report){
        UiBundle.Accessor uiBundle = logic.getServerBundle();
        String dateFormat = uiBundle.formatShortDate(report.getStartDate()).replaceAll("/","_");
        filePath = filePath.replaceAll(ReportAutoCopyAutoField.FILE_NAME.getRegex(),
                Matcher.quoteReplacement(report.getNameIgnoringDataRange(logic.getServerBundle()).replaceAll("/","_")));
        filePath = filePath.replaceAll(ReportAutoCopyAutoField.START_DATE.getRegex(),
                dateFormat);
        filePath = filePath.replaceAll(ReportAutoCopyAutoField.REPORT_TYPE.getRegex(),
                report.getType().shortName);
        return filePath;
    }

    /**
     * Each placeholder holds the literal token shown to users, a description, and the same token
     * as a regex for replaceAll. The braces are escaped because "{" is a regex quantifier
     * character.
     */
    public enum ReportAutoCopyAutoField{
        FILE_NAME("{FILE_NAME}", "The name of the job", "\\{FILE_NAME\\}"),
        START_DATE("{START_DATE}", "The date when the job started", "\\{START_DATE\\}"),
        REPORT_TYPE("{REPORT_TYPE}", "The type of job", "\\{REPORT_TYPE\\}");

        private final String fieldName;
        private final String description;
        private final String regex;

        ReportAutoCopyAutoField(String fieldName, String description, String regex){
            this.fieldName = fieldName;
            this.description = description;
            this.regex = regex;
        }

        public String getFieldName(){
            return this.fieldName;
        }

        public String getDescription(){
            return this.description;
        }

        public String getRegex(){return this.regex;}
    }


    public String getArgs() {
        return getArgs(null);
    }

    /**
     * Starts with " noBle" when the BLE pairing type is not in use, then appends args unchanged
     * with no separator. So with BLE unused and args " x" the result is " noBle x", and with BLE
     * in use and null args it is "".
     */
    public String getArgs(String args) {
        StringBuilder sb = new StringBuilder();

        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            boolean isTypeInUse = ctxt.db.bleProfileDao.isTypeInUse(UserPairingType.BLE);
            if (!isTypeInUse) {
                sb.append(" noBle");
            }
        }
        if (StringUtil.isNotEmpty(args)) {
            sb.append(args);
        }

        return sb.toString();

    }
}
