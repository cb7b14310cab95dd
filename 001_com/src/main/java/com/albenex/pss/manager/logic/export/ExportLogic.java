/*
 * Seeds export profiles and migrates job priorities at start-up, then creates, updates, retries
 * and deletes export jobs with audit entries and hands them to an ExportJobScheduler and its
 * runners. Most stored-state changes happen on the database core; other nodes forward job and
 * clip-status updates to the core and never create a scheduler. Every job update funnels into
 * doUpdateExportJob, which locks the stored row and copies the caller's fields onto it, while
 * deletions run in the scheduler's cancel callback under exportLock. start must precede
 * initComplete, or runners are dropped. Offsite service configs are masked for the web API and
 * encrypted or restored on save.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.i18n.LocaleUtil;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.export.TargetVideoFormat;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportJob.ExportJobState;
import com.albenex.pss.manager.model.ExportJobFilter;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileAurorConfig;
import com.albenex.pss.manager.model.ExportProfileCryptshareConfig;
import com.albenex.pss.manager.model.ExportProfileEvidenceComConfig;
import com.albenex.pss.manager.model.ExportProfileJustizboxConfig;
import com.albenex.pss.manager.model.ExportProfileTemplate;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.TrackedExportStatus;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.lock.LockException;
import com.albenex.pss.manager.model.monitor.DeletionThreadFailWarning;
import com.albenex.pss.manager.model.monitor.ExportFailWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.util.CertificateResourceUtil;
import com.albenex.pss.manager.util.SSLUtil;
import com.albenex.pss.manager.webserver.api.PssWebApplicationException;
import com.albenex.pss.manager.webserver.api.dto.ExportProfileAdto;
import com.albenex.pss.manager.webserver.api.dto.SSLDetailAdto;
import com.albenex.pss.mediaserver.CodecHardwareCapabilities;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.hibernate.Hibernate;

/**
 * The logic and listener set given to the constructor go to BaseLogic, and the context helpers and
 * getInitSettings called unqualified below come from it.
 */
public class ExportLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    /**
     * Serialises the stored-row part of plain updates, deletions and retry clean-ups on this node;
     * scheduler, file-space and listener work happens after the lock is released.
     */
    private final Object exportLock = new Object();
    private ExportDescriptionGenerator descriptionGenerator;
    /**
     * Null until start runs on the database core. addExportRunner, exportRunnerGone, shutdown and
     * findExportJobs check for null, so on other nodes they do nothing or skip the status step.
     */
    private ExportJobScheduler exportScheduler;

    /**
     * Values for the updateAction argument of doUpdateExportJob; each picks an audit template, and
     * any other string is audited as an unknown action together with the string itself.
     */
    public static final String UPDATE_ACTION = "Update";
    public static final String RETRY_ACTION = "Retry";

    /**
     * Both are set only by calculateHardwareAccelerationInfo: the flag when the encoder can serve
     * every export runner, the error when acceleration was requested but is unsupported or short
     * of sessions. If acceleration was never requested the flag stays false and the error null.
     */
    private boolean usingHardwareAccelerate;
    private HardwareAccelerationError hardwareAccelerationError;

    /**
     * Builds the description generator from the init settings of the supplied logic.
     */
    public ExportLogic(Logic logic, PssServerListenerSet listeners) {
        this(logic, listeners, new ExportDescriptionGenerator(logic.getInitSettings()));
    }

    /**
     * Lets code in this package supply its own description generator instead of one built from the
     * init settings.
     */
    ExportLogic(Logic logic, PssServerListenerSet listeners, ExportDescriptionGenerator generator) {
        super(logic, listeners);
        this.descriptionGenerator = generator;
    }

    /**
     * Passing null makes start build the default scheduler.
     */
    public void start() {
        start(null);
    }

    /**
     * Copies the max-ffmpeg-threads init setting into a static on TargetVideoFormat on every node.
     * On the database core it then seeds profiles and migrates priorities before any scheduler
     * exists, and uses the given scheduler or builds one. On other nodes exportScheduler stays
     * null.
     */
    void start(ExportJobScheduler exportScheduler) {
        TargetVideoFormat.MAX_THREADS = getInitSettings().getMaxFfmpegThreads();

        if (logic.gridLogic().isDbCore()) {
            // Set up the export profiles before the scheduler is created
            setupExportProfiles();

            checkExportJobPriorities();

            this.exportScheduler = exportScheduler == null ? new ExportJobScheduler(logic, listeners) : exportScheduler;
        }
    }

    /**
     * Runs in one context and commits once at the end. The first block runs until its installation
     * flag is set: for each ExportProfileType it reuses the stored profile of that type or a fresh
     * transient one and rewrites its options. Only fresh profiles are saved explicitly; stored
     * ones were loaded in this context, so their edits go out with the commit.
     */
    void setupExportProfiles() {
        try (PssHibernateThreadContext ctxt = this.getContext()) {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            if (!installationFlags.getSetupExportProfiles()) {
                List<ExportProfile> exportProfiles = ctxt.db.exportProfiles.findAll();

                for (ExportProfileType ept : ExportProfileType.values()) {
                    ExportProfile profile = exportProfiles.stream()
                         .filter(p -> p.getType() == ept)
                         .findFirst()
                         .orElse(new ExportProfile());

                    // True when the profile was already in the database, meaning an existing
                    // installation is being upgraded; several defaults below differ on it.
                    boolean isUpgrade = !profile.isTransient();

                    boolean visible = ept.isUserSelectable();
                    if (ept == ExportProfileType.XMP) {
                        visible = getInitSettings().getXmpExportClipMetadataTemplateFileName() != null;
                    }

                    if (ept == ExportProfileType.GENETEC_CLEARANCE) {
                        visible = false;
                    }

                    // Visibility feeds the ACL flag, which feeds the default flag. For example, a
                    // user-selectable type that the init settings also show gets visible=true,
                    // aclEnabled=false and, only if it is VIDEO_MP4, defaultProfile=true; a type
                    // forced invisible gets aclEnabled=true and can never be the default.
                    profile.setVisible(visible);
                    profile.setAclEnabled(!visible || !getInitSettings().isExportProfileTypeVisible(ept));
                    profile.setDefaultProfile(!profile.isAclEnabled() && ept == ExportProfileType.VIDEO_MP4);

                    // Name and output directory are overwritten on every run of this block, stored
                    // profiles included.
                    profile.setName(ept.toString());

                    profile.setOutputDirectory("");

                    // Fresh profiles get editable title pages and overlay on; stored ones get
                    // title pages fixed on and overlay off. Types that cannot carry them get
                    // NOT_APPLICABLE.
                    profile.setTitlePages(ept.getHasTitlePages() ?
                        (isUpgrade ? ExportProfile.OptionalExportBool.YES : ExportProfile.OptionalExportBool.YES_EDITABLE) :
                        ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    profile.setOverlay(ept.getCanAddOverlay() ?
                        (isUpgrade ? ExportProfile.OptionalExportBool.NO : ExportProfile.OptionalExportBool.YES) :
                        ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    // Converted footage is not applicable to VIDEO_MP4 and VIDEO_DVD and fixed on
                    // for every other type.
                    profile.setConvertedFootage((ept == ExportProfileType.VIDEO_MP4 || ept == ExportProfileType.VIDEO_DVD) ?
                        ExportProfile.OptionalExportBool.NOT_APPLICABLE : ExportProfile.OptionalExportBool.YES);

                    // These three values are reset on every run of the block, overriding whatever
                    // the stored profile held.
                    profile.setIncludeCommitFile(true);
                    profile.setOverwriteExistingFiles(false);
                    profile.setMetadataLevel(ExportProfile.MetadataGenerationLevel.PARENT_AND_CHILDREN);

                    // The watermark default starts from the stored profile's current default,
                    // false for a fresh one, and the init settings may override it for the two
                    // types that have a setting; the result is written as a fixed YES or NO.
                    if (ept.getCanAddWatermark()) {
                        boolean watermark = profile.getWatermark() != null && profile.getWatermark().getDefault();
                        if (ept == ExportProfileType.EVIDENCE_EXPORT) {
                            watermark = getInitSettings().getWatermarkEvidenceExports(watermark);
                        } else if (ept == ExportProfileType.XMP) {
                            watermark = getInitSettings().getWatermarkXmpExports(watermark);
                        }
                        profile.setWatermark(watermark ? ExportProfile.OptionalExportBool.YES : ExportProfile.OptionalExportBool.NO);
                    } else {
                        profile.setWatermark(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    }

                    // Original footage is NO_EDITABLE for EVIDENCE_EXPORT and the next listed
                    // type, YES for CC_VAULT_INCIDENT and not applicable otherwise;
                    // EVIDENCE_EXPORT also gets a new metadata template on every run, replacing
                    // any stored one.
                    switch (ept)
                    {
                        case EVIDENCE_EXPORT:
                            profile.setOriginalFootage(ExportProfile.OptionalExportBool.NO_EDITABLE);
                            profile.setExportMetadataTemplate(new ExportProfileTemplate(true));
                            break;
                        case GENETEC_CLEARANCE:
                            profile.setOriginalFootage(ExportProfile.OptionalExportBool.NO_EDITABLE);
                            break;
                        case CC_VAULT_INCIDENT:
                            profile.setOriginalFootage(ExportProfile.OptionalExportBool.YES);
                            break;
                        default:
                            profile.setOriginalFootage(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                            break;
                    }

                    // Confidential metadata and file-per-clip apply only to EVIDENCE_EXPORT.
                    profile.setConfidentialMetadata(ept == ExportProfileType.EVIDENCE_EXPORT ?
                        ExportProfile.OptionalExportBool.NO_EDITABLE : ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    profile.setFilePerClip(ept == ExportProfileType.EVIDENCE_EXPORT ?
                        ExportProfile.OptionalExportBool.YES : ExportProfile.OptionalExportBool.NOT_APPLICABLE);

                    // The NTSC default keeps a stored, applicable value; otherwise it follows
                    // whether the JVM default locale is an NTSC locale. It stays editable for
                    // fresh profiles, and for stored ones only when the settings allow DVD media
                    // overrides. Every other type gets NOT_APPLICABLE.
                    if (ept == ExportProfileType.VIDEO_DVD) {
                        boolean def = profile.getNtscDvd() != null && profile.getNtscDvd() != ExportProfile.OptionalExportBool.NOT_APPLICABLE ?
                            profile.getNtscDvd().getDefault() : LocaleUtil.isNtscLocale(Locale.getDefault());
                        boolean editable = !isUpgrade || logic.getSettings().getCanOverrideDvdMedia();
                        profile.setNtscDvd(ExportProfile.OptionalExportBool.from(def, editable));
                    } else {
                        profile.setNtscDvd(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    }

                    // Only fresh profiles need their type set; stored ones already have the type
                    // they were matched by.
                    if (profile.isTransient()) {
                        profile.setType(ept);
                        ctxt.db.exportProfiles.save(profile);
                    }
                }

                // The flag is set in the same context, so it is committed together with the
                // profiles and this block does not run again on the next start.
                installationFlags.setSetupExportProfiles(true);
            }

            // A separate flag guards the CLEARANCE_FILE profile, so installations that already ran
            // the first block still get it; if a profile of that type already exists, only the
            // flag is set.
            if (!installationFlags.getAddedClearanceFileExportProfile()) {
                ExportProfile profile = ctxt.db.exportProfiles.getForType(ExportProfileType.CLEARANCE_FILE);
                if (profile == null) {
                    profile = new ExportProfile();
                    profile.setName(ExportProfileType.CLEARANCE_FILE.toString());
                    profile.setTitlePages(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    profile.setOverlay(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    profile.setWatermark(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    profile.setNtscDvd(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    profile.setOriginalFootage(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    profile.setConfidentialMetadata(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    profile.setFilePerClip(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    profile.setConvertedFootage(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
                    profile.setMetadataLevel(ExportProfile.MetadataGenerationLevel.PARENT_AND_CHILDREN);
                    profile.setType(ExportProfileType.CLEARANCE_FILE);
                    ctxt.db.exportProfiles.save(profile);
                }

                installationFlags.setAddedClearanceFileExportProfile(true);
            }

            // Make sure these profile types exist even when the installation flags above are already set
            addExportProfileTypeIfRequired(ctxt, ExportProfileType.MIDDLEWARE_FILE);
            addExportProfileTypeIfRequired(ctxt, ExportProfileType.CC_VAULT_FILE);
            addExportProfileTypeIfRequired(ctxt, ExportProfileType.CC_VAULT_INCIDENT);
            addExportProfileTypeIfRequired(ctxt, ExportProfileType.CC_EVIDENCE_EVENT);
            addExportProfileTypeIfRequired(ctxt, ExportProfileType.CC_EVIDENCE_FILE);
            addExportProfileTypeIfRequired(ctxt, ExportProfileType.CC_EVIDENCE_METADATA_UPDATE);
            addExportProfileTypeIfRequired(ctxt, ExportProfileType.CC_EVIDENCE_ANNOTATIONS_UPDATE);
            addExportProfileTypeIfRequired(ctxt, ExportProfileType.REDACTION_COMPOSITION);

            // One commit covers the profile edits, the new profiles and both installation flags;
            // an exception above skips it.
            ctxt.commit();
        }
    }

    /**
     * Order matters: running the LOW-to-NORMAL pass first would let the NORMAL-to-HIGH pass lift
     * those same jobs a second time.
     */
    void checkExportJobPriorities() {
        // One-off migration of export job priorities, guarded by an installation flag
        try (PssHibernateThreadContext ctxt = this.getOuterContext(true)) {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            if (!installationFlags.hasUpdatedExportJobPriorities()) {
                int count = ctxt.db.exportJobs.migrateExportJobPriorities(ExportJob.ExportJobPriority.NORMAL, ExportJob.ExportJobPriority.HIGH);
                LOG.info("Migrated priorities of %d export jobs at HIGH", count);
                count = ctxt.db.exportJobs.migrateExportJobPriorities(ExportJob.ExportJobPriority.LOW, ExportJob.ExportJobPriority.NORMAL);
                LOG.info("Migrated priorities of %d export jobs at NORMAL", count);
                installationFlags.setUpdatedExportJobPriorities(true);
            }

            // Commits even when the flag was already set, in which case nothing has changed.
            ctxt.commit();
        }
    }

    /**
     * Creates a profile of the given type with every option not applicable when none is stored,
     * leaving an existing one untouched; CC_VAULT_INCIDENT alone gets original footage YES. The
     * new profile is saved in the caller's context and committed there.
     */
    private void addExportProfileTypeIfRequired(
        PssHibernateThreadContext ctxt,
        ExportProfileType profileType) {

        ExportProfile profile = ctxt.db.exportProfiles.getForType(profileType);
        if (profile == null) {
            profile = new ExportProfile();
            profile.setName(profileType.toString());
            profile.setTitlePages(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
            profile.setOverlay(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
            profile.setWatermark(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
            profile.setNtscDvd(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
            profile.setOriginalFootage(profileType == ExportProfileType.CC_VAULT_INCIDENT
                ? ExportProfile.OptionalExportBool.YES : ExportProfile.OptionalExportBool.NOT_APPLICABLE);
            profile.setConfidentialMetadata(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
            profile.setFilePerClip(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
            profile.setConvertedFootage(ExportProfile.OptionalExportBool.NOT_APPLICABLE);
            profile.setMetadataLevel(ExportProfile.MetadataGenerationLevel.PARENT_AND_CHILDREN);
            profile.setType(profileType);
            ctxt.db.exportProfiles.save(profile);
        }
    }

    /**
     * Called after start; on the database core it first re-raises warnings for exports that failed
     * in an earlier session. createExportRunners also checks for the core, so other nodes do
     * nothing here.
     */
    public void initComplete() {
        if (logic.gridLogic().isDbCore()) {
            createWarningsForOldFailedExports();
        }

        createExportRunners();
    }

    /**
     * Adds runners per category. Example: with the evidence feature licensed, two evidence upload
     * runners and three export runners configured, it adds 1 metadata + 1 upload + 2 evidence + 1
     * auto-export + 3 normal = 8 runners. Only the normal runners take the
     * run-on-core-when-workers-available setting; all others get false.
     */
    private void createExportRunners() {
        if (logic.gridLogic().isDbCore()) {
            addExportRunner(new LocalExportJobRunner(logic, ExportJobCategory.METADATA, false));
            addExportRunner(new LocalExportJobRunner(logic, ExportJobCategory.UPLOAD, false));

            if (PssOptionalFeature.hasCCEvidenceRecordings()) {
                int evidenceExportRunners = getInitSettings().getEvidenceExportUploadRunners();
                for (int i = 0; i < evidenceExportRunners; i++) {
                    addExportRunner(new LocalExportJobRunner(logic, ExportJobCategory.EVIDENCE_UPLOAD, false));
                }
            }

            addExportRunner(new LocalExportJobRunner(logic, ExportJobCategory.AUTO_EXPORT, false));

            for (int i = 0; i < getInitSettings().getExportRunnerCount(); i++) {
                addExportRunner(new LocalExportJobRunner(logic, ExportJobCategory.NORMAL, getInitSettings().getRunExportsOnCoreWhenWorkersAvailable()));
            }
        }
    }

    /**
     * Public, so runners can be registered from outside this class; ignored when no scheduler
     * exists, as on non-core nodes or before start.
     */
    public void addExportRunner(ExportJobRunner exportRunner) {
        if (this.exportScheduler != null) {
            this.exportScheduler.addRunner(exportRunner);
        }
    }

    /**
     * Hands the departed runner and the cleanup executor to the scheduler; does nothing without a
     * scheduler.
     */
    public void exportRunnerGone(ExportJobRunner exportRunner, ScheduledExecutorService cleanupExecutor) {
        if (this.exportScheduler != null) {
            this.exportScheduler.runnerGone(exportRunner, cleanupExecutor);
        }
    }

    /**
     * Nothing is stopped or logged on nodes without a scheduler.
     */
    public void shutdown() {
        if (this.exportScheduler != null) {
            LOG.info("quit: stopping export threads");
            this.exportScheduler.shutdown();
            LOG.info("quit: stopped export threads");
        }
    }

    public String getDefaultExportDescription(Incident incident, ExportProfile profile) {
        return descriptionGenerator.getDefaultExportDescription(incident, profile);
    }

    /**
     * Creates an automatic export when the settings name an auto-export profile. The profile is
     * re-read in a read-only context, so a deleted profile ends the call, and the job uses the
     * loaded copy. The job is built before the clip check, but nothing is stored unless some clip
     * has at least one video file. The incident owner is passed to the constructor both in string
     * form and as itself.
     */
    public void createIncidentAutoExport(Incident incident, AuditSession auditSession) {
        ExportProfile profile = logic.getSettings().get().getIncidentAutoExportProfile();
        if (profile == null) {
            return;
        }

        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            profile = ctxt.db.exportProfiles.get(profile);
            if (profile == null) {
                return;
            }
        }

        String description = getDefaultExportDescription(incident, profile);
        ExportJob job = new ExportJob(profile, null, description, incident.getOwner().toString(), null, incident.getOwner());
        job.setIncident(incident);

        if (!incident.getClips().stream().anyMatch(c -> c.getVideoFiles().size() > 0)) {
            return;
        }

        // Marks the job automatic before setupNewExportJobFields runs, then persists and audits it
        // under the auto-create template.
        job.setAutomatic(true);
        setupNewExportJobFields(job);
        addExportJobToDbAndAudit(job, auditSession, AuditTemplateType.EXPORT_CREATE_AUTO);
    }

    /**
     * Loads the job with its joins and has the scheduler attach live status before returning it.
     */
    public ExportJob getExportJob(long id) {
        try (PssHibernateThreadContext ctxt = this.getReadOnlyContext()) {
            ExportJob job = ctxt.db.exportJobs.findWithJoins(id);
            exportScheduler.addStatusToJob(job);
            return job;
        }
    }

    /**
     * Called on new jobs before they are added. EVIDENCE_EXPORT jobs are marked for the DMZ export
     * server whenever its base URL is set; a predefined media URL is set only when every check in
     * requiresPredefinedMedialUrl passes.
     */
    public void setupNewExportJobFields(ExportJob job) {
        if (job.getProfileType() == ExportProfileType.EVIDENCE_EXPORT && getInitSettings().getDmzExportServerBaseUrl() != null) {
            job.setIsForDmzExportServer(true);
        }

        if (requiresPredefinedMedialUrl(job)) {
            job.setUrl(buildMediaUrlFromUuid(job));
        }
    }

    /**
     * All six checks must pass: EVIDENCE_EXPORT type, media UUID generation enabled, a non-empty
     * public web URI for the import target, a profile that awaits confirmation, an incident with
     * clips, and a job UUID. The clips check calls getIncident, so a job reaching it must have an
     * incident.
     */
    private boolean requiresPredefinedMedialUrl(ExportJob job) {
        return job.getProfileType().equals(ExportProfileType.EVIDENCE_EXPORT)
                && getInitSettings().generateMediaUuidForExportJobs()
                && StringUtil.isNotEmpty(getInitSettings().getAutoExportImportTargetSystemPublicWebUri())
                && job.getProfile().getAwaitConfirmation()
                && !job.getIncident().getClips().isEmpty()
                && !Objects.isNull(job.getUuid());
    }

    /**
     * Example: with public URI <base> and UUID <u> the result is
     * <base>/app/videos/byMediaUuid/<u>/info; the URI is used exactly as configured.
     */
    private String buildMediaUrlFromUuid(ExportJob job) {
        return String.format("%s/app/videos/byMediaUuid/%s/info", getInitSettings().getAutoExportImportTargetSystemPublicWebUri(), job.getUuid());
    }

    /**
     * Unlike findExportJobs, no scheduler status is attached to these jobs.
     */
    public List<ExportJob> getExportJobsForVaultSync() {
        try (PssHibernateThreadContext ctxt = this.getReadOnlyContext()) {
            return ctxt.db.exportJobs.findForVaultSync();
        }
    }

    /**
     * Searches the jobs of all owners and returns the first match, or null when there is none.
     */
    public ExportJob getJobBySignature(String signature) {
        // The signature is matched as a LIKE pattern, so any wildcards in it are escaped first
        try (PssHibernateThreadContext ctxt = this.getReadOnlyContext()) {
            ExportJobFilter filter = new ExportJobFilter();
            filter.visibility = OwnedItemVisibility.FILTER_INCLUDE_ALL;
            filter.signatureLike = StringUtil.escapePostgresqlWildcards(signature);
            List<ExportJob> jobs = findExportJobs(filter);
            return jobs.isEmpty() ? null : jobs.get(0);
        }
    }

    /**
     * Passes a null page size, so the whole matching set comes back as one list.
     */
    public List<ExportJob> findExportJobs(ExportJobFilter filter) {
        return findExportJobs(filter, null).getResults();
    }

    /**
     * With a page size, fetches only the first page from offset 0 and asks for the total count;
     * for example pageSize 50 returns up to 50 jobs plus the full match count. A null size leaves
     * the spec null. Live status is attached only when a scheduler exists.
     */
    public PagedSearchResults<ExportJob> findExportJobs(ExportJobFilter filter, Integer pageSize) {
        PagedSearchSpec spec = null;
        if (pageSize != null) {
            spec = new PagedSearchSpec(0, pageSize);
            spec.setFetchTotalCount(true);
        }

        try (PssHibernateThreadContext ctxt = this.getReadOnlyContext()) {
            PagedSearchResults<ExportJob> results = ctxt.db.exportJobs.find(filter, spec);
            if (exportScheduler != null) {
                exportScheduler.addStatusToJobs(results.getResults());
            }
            return results;
        }
    }

    /**
     * The session check is an assert, so it fires only with assertions enabled. The same job
     * object is returned after being stored.
     */
    public ExportJob addExportJob(ExportJob job, AuditSession auditSession) {
        assert(auditSession != null);
        addExportJobToDbAndAudit(job, auditSession, AuditTemplateType.EXPORT_CREATE_ADD_JOB);
        return job;
    }

    /**
     * Stores the job, writes one creation audit and, for profile types that audit footage, one
     * FOOTAGE_EXPORTED entry per video file of the selected clips. Priority goes into the audit
     * only for manual adds. Scheduler and listener work is deferred to onCommit, so it happens
     * only once the job has been committed.
     */
    private void addExportJobToDbAndAudit(ExportJob job, AuditSession auditSession, AuditTemplateType templateType) {
        try (PssHibernateThreadContext ctxt = this.getContext()) {
            ctxt.db.exportJobs.add(job);

            logic.auditLogic()
                 .logAudit(
                     AuditEntryBuilder.create(auditSession)
                                      .withAffectedExportJob(job)
                                      .withAffectedIncident(job.getIncident()),
                                      templateType, job.getDescription(),
                                      job.getProfile(),
                                      templateType == AuditTemplateType.EXPORT_CREATE_ADD_JOB ? job.getPriority() : null);

            if (job.getProfileType().shouldAuditFootage()) {
                for (VideoFile videoFile : job.getVideoFiles(job.getSelectedClipIds())) {
                    logic.auditLogic()
                         .logAudit(
                             AuditEntryBuilder.create(auditSession)
                                              .withAffectedExportJob(job)
                                              .withAffectedVideo(videoFile),
                                              AuditTemplateType.FOOTAGE_EXPORTED,
                                              videoFile.getUrn());
                }
            }

            ctxt.onCommit(() -> {
                exportScheduler.jobAddedOrUpdated(job);
                exportScheduler.addStatusToJob(job);
                listeners.fireExportJobAdded(job);
            });

            ctxt.commit();
        }
    }

    /**
     * Simulated exports are never persisted. On the core the update is applied locally; other
     * nodes hand the job to the grid logic to update on the core.
     */
    public void updateExportJob(ExportJob job, AuditSession auditSession) {
        if (!job.isSimulatedExport()) {
            if (logic.gridLogic().isDbCore()) {
                updateExportJobLocal(job, auditSession);
            } else {
                logic.gridLogic().updateExportJobOnCore(job);
            }
        }
    }

    /**
     * Applies the update under exportLock with the plain update action and no retry reset, so a
     * FAILED state saved here goes through the auto-retry check; notifications follow after the
     * lock is released.
     */
    private void updateExportJobLocal(ExportJob job, AuditSession auditSession) {
        ExportJob updatedJob;

        synchronized (exportLock) {
            updatedJob = doUpdateExportJob(job, auditSession, false, false, UPDATE_ACTION);
        }

        exportJobModified(updatedJob);
    }

    /**
     * Tells the scheduler the job changed, attaches its status and fires the updated event, all
     * only on the database core.
     */
    public void exportJobModified(ExportJob updatedJob) {
        if (logic.gridLogic().isDbCore()) {
            exportScheduler.jobAddedOrUpdated(updatedJob);
            exportScheduler.addStatusToJob(updatedJob);
            listeners.fireExportJobUpdated(updatedJob);
        }
    }

    /**
     * Shorthand that notifies recording exports and does not reset auto-retry counters.
     */
    ExportJob doUpdateExportJob(ExportJob job, AuditSession auditSession, boolean delete, boolean undelete, String updateAction) {
        return doUpdateExportJob(job, auditSession, delete, undelete, updateAction, true, false);
    }

    /**
     * Shorthand that notifies recording exports and lets the caller choose whether auto-retry
     * counters are reset.
     */
    ExportJob doUpdateExportJob(ExportJob job, AuditSession auditSession, boolean delete, boolean undelete, String updateAction, boolean resetAutoRetries) {
        return doUpdateExportJob(job, auditSession, delete, undelete, updateAction, true, resetAutoRetries);
    }

    /**
     * Locks the stored row, copies the caller's fields onto it, applies one of delete, undelete or
     * plain update, and commits. The locked stored entity is returned, not the argument. delete
     * wins when both flags are true, and undelete on a job that is not deleted falls through to
     * the plain update branch.
     */
    ExportJob doUpdateExportJob(ExportJob job, AuditSession auditSession, boolean delete, boolean undelete, String updateAction, boolean notifyRecordingExports, boolean resetAutoRetries) {
        try (PssHibernateThreadContext ctxt = this.getOuterContext()) {
            ExportJob updatedJob = ctxt.db.exportJobs.getLocked(job);
            // Don't undelete an already deleted job
            if (updatedJob.isDeleted() && !job.isDeleted() && !undelete) {
                // The stored job is returned with none of the caller's fields copied, and the
                // context is still committed first.
                ctxt.commit();
                return updatedJob;
            }

            // Each field below overwrites the stored value, so the caller's job must carry its
            // full current state; a stale copy would roll these fields back.
            updatedJob.setDescription(job.getDescription());
            updatedJob.setCreatedBy(job.getCreatedBy());
            updatedJob.setState(job.getState());
            updatedJob.setJobCompletionTimeStamp(job.getJobCompletionTimeStamp());
            updatedJob.setErrorMessage(job.getErrorMessage());
            updatedJob.setNonFilespaceDirName(job.getNonFilespaceDirName());
            // Takes the value from the caller's safe download filename getter, not the raw field.
            updatedJob.setDownloadFilename(job.getDownloadFilenameSafe());
            updatedJob.setContentFlags(job.getContentFlags());
            updatedJob.setIncident(job.getIncident());
            updatedJob.setCcVaultIncidentUploadRecord(job.getCcVaultIncidentUploadRecord());
            updatedJob.setErrorStack(job.getErrorStack());
            updatedJob.setUrl(job.getUrl());

            // A lazy collection that was never loaded on the caller's copy is skipped so it does
            // not wipe the stored list. Hibernate.isInitialized is true for null, so a null
            // collection passes and only clears the stored list.
            if (Hibernate.isInitialized(job.getUploadFiles())) {
                updatedJob.getUploadFiles().clear();
                if (job.getUploadFiles() != null) {
                    updatedJob.getUploadFiles().addAll(job.getUploadFiles());
                }
            }

            if (Hibernate.isInitialized(job.getExportFiles())) {
                updatedJob.getExportFiles().clear();
                if (job.getExportFiles() != null) {
                    updatedJob.getExportFiles().addAll(job.getExportFiles());
                }
            }

            updatedJob.setSelectedClipIds(job.getSelectedClipIds());

            // Deleting a succeeded job marks it DELETED; any other state becomes CANCELLED. A job
            // already deleted is neither re-stamped nor audited again.
            if (delete) {
                if (!updatedJob.isDeleted()) {
                    updatedJob.setState((updatedJob.getState() == ExportJobState.SUCCEEDED) ?
                        ExportJobState.DELETED : ExportJobState.CANCELLED);
                    updatedJob.setJobDeletionTimeStamp(new Date());

                    getLogic().auditLogic().logAudit(
                        AuditEntryBuilder.create(auditSession)
                                         .withAffectedExportJob(job),
                                         AuditTemplateType.EXPORT_DELETE, job.getDescription());
                }
            } else if (undelete && updatedJob.isDeleted()) {
                // Undelete requeues the job and clears its deletion time.
                updatedJob.setState(ExportJobState.QUEUED);
                updatedJob.setJobDeletionTimeStamp(null);

                getLogic().auditLogic().logAudit(
                    AuditEntryBuilder.create(auditSession)
                                     .withAffectedExportJob(job),
                                     AuditTemplateType.EXPORT_UNDELETE, job.getDescription());
            } else {
                // The caller's deletion timestamp is taken as is. Example of the retry switch: a
                // retry passes true, so a job that had failed twice restarts with count 0 and no
                // retry time; a plain update passes false and runs the auto-retry check instead.
                updatedJob.setJobDeletionTimeStamp(job.getJobDeletionTimeStamp());
                if (resetAutoRetries) {
                    if (updatedJob.getFailedRetryCount() > 0) {
                        LOG.info("Resetting failed retry count for job %s", updatedJob);
                    }
                    updatedJob.setRetryAfterTimeStamp(null);
                    updatedJob.setFailedRetryCount(0);
                } else {
                    checkFailedJobForAutoRetry(updatedJob, auditSession);
                }

                // Update audits are skipped when there is no session; the action string picks the
                // template.
                if (auditSession != null) {
                    AuditEntryBuilder builder = AuditEntryBuilder.create(auditSession).withAffectedExportJob(job);
                    switch (updateAction) {
                        case UPDATE_ACTION:
                            getLogic().auditLogic().logAudit(builder, AuditTemplateType.EXPORT_UPDATE, job.getDescription());
                            break;
                        case RETRY_ACTION:
                            getLogic().auditLogic().logAudit(builder, AuditTemplateType.EXPORT_RETRY, job.getDescription());
                            break;
                        default:
                            getLogic().auditLogic().logAudit(builder, AuditTemplateType.EXPORT_ACTION_UNKNOWN, updateAction, job.getDescription());
                            break;
                    }
                }
            }

            // The recording-export logic is told inside the same context, before commit, and
            // receives the stored job.
            if (notifyRecordingExports) {
                logic.recordingExportLogic().exportJobUpdated(updatedJob, auditSession);
            }

            ctxt.commit();
            return updatedJob;
        }
    }

    /**
     * Only FAILED jobs whose profile enables auto retry are affected. The delay grows linearly:
     * with a 30 second retry delay, the retry at count 0 waits 30 s, at count 1 60 s, at count 2
     * 90 s. The count is bumped and the retry time stored on the locked job, and the requeue task
     * is scheduled at delay + 1 seconds so it lands after the stored retry time.
     */
    void checkFailedJobForAutoRetry(ExportJob updatedJob, AuditSession auditSession) {
        if (updatedJob.getState() == ExportJobState.FAILED && updatedJob.getProfile().isAutoRetryFailedJobs()) {
            if (updatedJob.getFailedRetryCount() < updatedJob.getProfile().getMaxFailedRetries()) {
                int retryDelay = updatedJob.getProfile().getRetryDelaySeconds();
                // Linear backoff
                int delay = retryDelay + retryDelay * updatedJob.getFailedRetryCount();
                LOG.info("Export job is configured to auto retry after failure. Will retry (%s) failed job %s in %s seconds",
                    updatedJob.getFailedRetryCount(), updatedJob,delay);

                updatedJob.setFailedRetryCount(updatedJob.getFailedRetryCount() + 1);
                updatedJob.setRetryAfterTimeStamp(DateUtil.nSecondsAfter(DateUtil.getNow(), delay, TimeZone.getDefault(), Locale.getDefault()));

                logic.auditLogic().logAudit(
                    AuditEntryBuilder.create(auditSession)
                        .withAffectedExportJob(updatedJob), AuditTemplateType.EXPORT_AUTO_RETRY, delay);

                // Add the job to the queue again once the retry timestamp has passed
                logic.scheduleLongTask(
                    () -> exportScheduler.jobAddedOrUpdated(updatedJob),
                    delay + 1, TimeUnit.SECONDS);
            } else {
                // Example with a maximum of 3: counts 0, 1 and 2 schedule retries, and the next
                // failure finds 3, audits the limit and stores 4.
                logic.auditLogic().logAudit(
                    AuditEntryBuilder.create(auditSession)
                        .withAffectedExportJob(updatedJob), AuditTemplateType.EXPORT_AUTO_RETRY_LIMIT_REACHED, updatedJob.getProfile().getMaxFailedRetries());
                // Set it to 1 greater than the max so it no longer counts as auto retrying
                updatedJob.setFailedRetryCount(updatedJob.getFailedRetryCount() + 1);
            }
        }
    }

    /**
     * Resets the job to QUEUED with no completion time, error or upload files, then saves it with
     * undelete and retry-counter reset. Jobs that succeeded, await confirmation, are queued or
     * DELETED are returned from untouched; CANCELLED and FAILED jobs pass. The vault client is
     * called only for upload types and only when the vault did not start the retry.
     */
    public void retryExportJob(ExportJob job, AuditSession auditSession, boolean initiatedByVault) {
        LOG.info("Retrying export job %s", job);

        // Safety check in case this is called on an export that isn't in one of the correct states
        if (job.getState() == ExportJobState.SUCCEEDED ||
            job.getState() == ExportJobState.AWAITING_CONFIRMATION ||
            job.getState() == ExportJobState.QUEUED ||
            job.getState() == ExportJobState.DELETED) {

            return;
        }

        // Clears the failure warning before the job is requeued.
        logic.clearWarning(ExportFailWarning.template(job.getId()));

        job.setState(ExportJobState.QUEUED);
        job.setJobCompletionTimeStamp(null);
        job.setErrorMessage(null);
        job.setErrorStack(null);
        job.setUploadFiles(new ArrayList<>());
        // With undelete=true, a stored job that counts as deleted takes the undelete branch and
        // its audit; otherwise the RETRY_ACTION audit is written. The returned stored job replaces
        // the local one for the notifications below.
        job = doUpdateExportJob(job, auditSession, false, true, RETRY_ACTION, true);

        exportScheduler.jobAddedOrUpdated(job);
        exportScheduler.addStatusToJob(job);
        listeners.fireExportJobUpdated(job);

        if (!initiatedByVault && job.getProfileType().getRequiresUpload()) {
            logic.getVdsClient().exportJobRetried(job);
        }
    }

    /**
     * Failed jobs are read in a read-only context first, then each is retried in its own update;
     * an exception on one job stops the rest.
     */
    public void retryAllExportJobs(AuditSession auditSession) {
        List<ExportJob> jobs;
        try (PssHibernateThreadContext ctxt = this.getReadOnlyContext()) {
            jobs = ctxt.db.exportJobs.findFailedJobs();
        }

        for (ExportJob job : jobs) {
            retryExportJob(job, auditSession, false);
        }
    }

    /**
     * Whether to notify the vault is decided from the caller's copy before cancelling: only jobs
     * not SUCCEEDED whose type requires upload. The rest runs in the callback given to the
     * scheduler's cancelJob. A job missing from the database skips everything; an already deleted
     * one is not updated again but still gets clean-up, vault notice and delete events.
     */
    public void deleteExportJob(ExportJob job, final AuditSession auditSession) throws LockException {
        LOG.info("Call to delete export job %s by %s", job, auditSession != null ? auditSession : "n/a");

        boolean notifyVault = (job.getState() != ExportJobState.SUCCEEDED && job.getProfileType().getRequiresUpload());

        this.exportScheduler.cancelJob(job, () -> {
            ExportJob updatedJob;

            try (PssHibernateThreadContext ctxt = this.getOuterContext()) {
                synchronized (exportLock) {
                    updatedJob = ctxt.db.exportJobs.get(job);

                    if (updatedJob != null) {
                        if (!updatedJob.isDeleted()) {
                            // ccVaultRollbackCommit runs only for this profile type, and only when
                            // the incident exists, is not deleted and is under CENTRE control,
                            // before the job is marked deleted.
                            if (updatedJob.getProfileType() == ExportProfileType.CC_VAULT_INCIDENT) {
                                Incident incident = updatedJob.getIncident();
                                if (incident != null && !incident.isDeleted() && incident.getControlState() == IncidentControlState.CENTRE) {
                                    getLogic().incidentLogic().ccVaultRollbackCommit(incident);
                                }
                            }
                            updatedJob = doUpdateExportJob(updatedJob, auditSession, true, false, UPDATE_ACTION);
                        }
                    }

                    ctxt.commit();
                }
            }

            // Done outside the lock
            if (updatedJob != null) {
                // The re-read job decides whether there is file space to clean, while the caller's
                // job is the one whose reservation is released.
                cleanUpExportJobFileSpace(updatedJob, job);

                if (notifyVault) {
                    logic.getVdsClient().exportJobFailed(updatedJob, ExportFailReason.DELETED, "Export was cancelled");
                }

                logic.clearWarning(ExportFailWarning.template(updatedJob.getId()));
                listeners.fireExportJobDeleted(updatedJob);
                listeners.fireUpdateExportNotificationCount(updatedJob, true);
            }
        });
    }

    /**
     * Jobs with no file space are skipped. The directory is locked, scheduled for deletion and the
     * job's reservation released; if the lock cannot be taken the error is logged, the reservation
     * stays, and callers continue with their notifications.
     */
    void cleanUpExportJobFileSpace(ExportJob updatedJob, ExportJob job) {
        if (updatedJob.getFileSpace() != null) {
            try (LockedFileStoreDir dir = logic.fileStorageLogic().getLockedStoreDir(updatedJob, true)) {
                dir.deleteEventually();
                logic.unreserveExportJobFileSpace(job);
            } catch (FileStoreLockException e) {
                LOG.error(e, "Couldn't get lock on export job file");
            }
        }
    }

    /**
     * Works like deleteExportJob, but the job loses its video file and recording links before the
     * delete update and the vault is never told. As there, an already deleted job still gets
     * clean-up and delete events.
     */
    public void cleanUpExportJobForExportRecordingForRetry(ExportJob job, AuditSession auditSession) {
        LOG.info("Cleaning up export job %s for retry", job);

        // Cancel the job and clean it up, ready to get an identical one created in its place.
        this.exportScheduler.cancelJob(job, () -> {
            ExportJob updatedJob;

            try (PssHibernateThreadContext ctxt = this.getOuterContext()) {
                synchronized (exportLock) {
                    updatedJob = ctxt.db.exportJobs.get(job);

                    if (updatedJob != null && !updatedJob.isDeleted()) {
                        // Since we're going to create a new identical export job, unlink
                        // the export recording from this job so it doesn't point to two jobs
                        updatedJob.setVideoFile(null);
                        updatedJob.setExportRecording(null);
                        // The six-argument overload is used, so recording exports are still
                        // notified and resetAutoRetries is false, which the delete branch never
                        // reads.
                        updatedJob = doUpdateExportJob(updatedJob, auditSession, true, false, UPDATE_ACTION, false);
                    }

                    ctxt.commit();
                }
            }

            // Done outside the lock
            if (updatedJob != null) {
                cleanUpExportJobFileSpace(updatedJob, job);
                logic.clearWarning(ExportFailWarning.template(updatedJob.getId()));
                listeners.fireExportJobDeleted(updatedJob);
                listeners.fireUpdateExportNotificationCount(updatedJob, true);
            }
        });
    }

    /**
     * Only fires the listener event; nothing is stored here.
     */
    public void exportJobAnonymousAccessLinkUpdated(ExportJob job) {
        listeners.fireExportJobAnonymousAccessLinkUpdated(job);
    }

    /**
     * Runs once at init on the core. Jobs are chosen by the filter's state value and the
     * warning-producing profile types; each gets a FAIL_IN_PREVIOUS_SESSION warning whose
     * description argument and log are its stored error message.
     */
    private void createWarningsForOldFailedExports() {
        // Re-create the warnings for exports that failed in a previous session
        // so they are displayed in the monitor.
        try (PssHibernateThreadContext ctxt = this.getReadOnlyContext()) {
            ExportJobFilter filter = new ExportJobFilter();
            filter.states = 8;
            filter.profileTypes = ExportProfileType.getWarningProducingJobTypes();

            for (ExportJob job : findExportJobs(filter)) {
                ExportFailWarning warning = new ExportFailWarning(Warning.WarningCode.EXPORT_FAILED, ExportFailReason.FAIL_IN_PREVIOUS_SESSION,
                    job.getId(), job.getErrorMessage(),
                    UiBundle.Key.ExportFailWarningPreviousSessionDescription.addArgs(Brand.getManagerName(), job.getErrorMessage()));
                warning.setLog(job.getErrorMessage());
                logic.addWarning(warning);
            }
        }
    }

    /**
     * Returns null when auto-deletion is off or every deletion succeeds, else a warning built from
     * the first failure. The cutoff is fixed once as now minus the keep period, so 604800 seconds
     * keeps a week, and jobs are fetched in batches of 500 until a batch comes back short.
     * Example, if deleted jobs drop out of the query: 1,200 deletable jobs give batches of 500,
     * 500 and 200, and the 200 ends the loop.
     */
    public DeletionThreadFailWarning applyExportDeletionPolicy(
        DeletionPolicy policy,
        AuditSession auditSession) {

        if (!policy.getAutoDeleteExports()) {
            return null;
        }

        final int LIMIT = 500;
        final int MAX_FAILURES = 200;
        HashSet<Long> failedExportIds = new HashSet<>();
        Instant now = Instant.now();
        List<ExportJob> deletableJobs;
        DeletionThreadFailWarning newWarning = null;

        // Cancel the recordings of export recording jobs that can't complete
        updateNonCompletableExportJobsState();

        do {
            try (PssHibernateThreadContext ctxt = this.getReadOnlyContext()) {
                deletableJobs = ctxt.db.exportJobs.findReadyForDeletion(
                    now.minusSeconds(policy.getKeepExportsForSecs()),
                    LIMIT
                );
            }

            if (deletableJobs.size() > 0) {
                LOG.info("Deleting %s export jobs", deletableJobs.size());
                for (ExportJob job : deletableJobs) {
                    // Jobs that failed in an earlier batch are skipped because a later query can
                    // return them again.
                    if (failedExportIds.contains(job.getId())) {
                        continue;
                    }

                    try {
                        deleteExportJob(job, auditSession);
                    } catch (Throwable t) {
                        LOG.error(t, "Error deleting export %s", job.getSignature());
                        // Only the first failure becomes the warning; later ones are just logged.
                        if (newWarning == null) {
                            newWarning = new DeletionThreadFailWarning(t,
                                logic,
                                UiBundle.Key.DeletionThreadFailWarningExportJobDescription.addArgs(job.getSignature()));
                        }

                        // Remember failed jobs so later batches skip them, up to a limit
                        if (failedExportIds.size() < MAX_FAILURES) {
                            failedExportIds.add(job.getId());
                        } else {
                            // With 200 failures already remembered, the next one abandons the run
                            // and returns the warning.
                            LOG.error("Apply export deletion policy abandoned; > %s errors", MAX_FAILURES);
                            return newWarning;
                        }
                    }
                }
            }
        } while (deletableJobs.size() == LIMIT);

        return newWarning;
    }

    /**
     * Uses one outer context for every job: each incomplete export-recording job that has a
     * recording gets it cancelled through the recording-export logic in this context, and all
     * cancellations commit together.
     */
    private void updateNonCompletableExportJobsState()
    {
        try(PssHibernateThreadContext ctxt = this.getOuterContext(true)) {
            List<ExportJob> nonCompletableExportJobs = ctxt.db.exportJobs.findIncompleteExportRecordingJobs();
            nonCompletableExportJobs.forEach(nc -> {
                ExportRecording exportRecording = nc.getExportRecording();
                if (exportRecording != null) {
                    logic.recordingExportLogic().cancelRecording(ctxt, exportRecording);
                }
            });
            ctxt.commit();
        }
    }

    /**
     * Any error is logged and the estimate comes back as 0.
     */
    public long estimateExportJobSize2(ExportJob job) {
        try {
            return ExportThread.estimateSpaceRequired(this.logic, job);
        } catch (Throwable t) {
            LOG.error(t, "Error estimating export job size %s", job.getSignature());
            return 0;
        }
    }

    /**
     * Builds an export thread with a listener that ignores progress, only to render the job's test
     * title page; failures are logged with the job signature and rethrown unchanged.
     */
    public String getTestTitlePageEncoded(ExportJob job) throws Throwable {
        try {
            ExportThread exportThread = new ExportThread(logic, job, new ExportJobRunProgressListener() {
                @Override public void jobProgress(String statusMessage, int progress) {}
                @Override public void jobComplete(ExportJobMetrics metrics) {}
            });

            return exportThread.getTestTitlePageEncoded();
        } catch (Throwable t) {
            LOG.error(t, "Error rendering title pages for job: %s", job.getSignature());
            throw t;
        }
    }

    /**
     * Calls processJob directly on the calling thread with a listener that ignores progress, then
     * returns the thread's simulation log. On any error it returns a fresh log with one
     * OTHER_ERROR entry holding the exception message instead of throwing.
     */
    public ExportThread.ExportSimulatedRun simulateExportJobRun(ExportJob exportJob) {
        ExportThread exportThread = new ExportThread(logic, exportJob, new ExportJobRunProgressListener() {
            @Override public void jobProgress(String statusMessage, int percentage) {}
            @Override public void jobComplete(ExportJobMetrics metrics) {}
        });

        try {
            exportThread.processJob();
            return exportThread.getSimulationLog();
        } catch (Throwable e) {
            LOG.error(e, "Error simulating export job");
            ExportThread.ExportSimulatedRun simLog = new ExportThread.ExportSimulatedRun();
            simLog.writeLog(ExportThread.SimulatedEventType.OTHER_ERROR, e.getMessage());
            return simLog;
        }
    }

    /**
     * Audits each add or remove that reports a change to the profile's list, finding or creating
     * the audit user in this context; entries that change nothing produce no audit. Null
     * collections are skipped. The replication and vault notice come after the commit, and only
     * when something changed.
     */
    public void updateAccessControlList(ExportProfile exportProfile, Collection<PssUserOrGroup> addAccessControlList,
        Collection<PssUserOrGroup> removeAccessControlList, AuditSession auditSession) {

        boolean triggerReplication = false;

        try(PssHibernateThreadContext ctxt = this.getContext()) {
            if (addAccessControlList != null) {
                for (PssUserOrGroup newUser: addAccessControlList) {
                    if (exportProfile.getAccessControlList().add(newUser)) {
                        getLogic().auditLogic().logAudit(
                            AuditEntryBuilder.create(auditSession)
                                             .withAffectedUserOrGroup(ctxt.db.auditUsers.findOrCreate(newUser, null)),
                                             AuditTemplateType.EXPORT_PROFILE_ADD_ACCESS_CONTROL_LIST, newUser, exportProfile.getName());

                        triggerReplication = true;
                    }
                }
            }

            if (removeAccessControlList != null) {
                for (PssUserOrGroup oldUser: removeAccessControlList) {
                    if (exportProfile.getAccessControlList().remove(oldUser)) {
                        getLogic().auditLogic().logAudit(
                            AuditEntryBuilder.create(auditSession)
                                             .withAffectedUserOrGroup(ctxt.db.auditUsers.findOrCreate(oldUser, null)),
                                             AuditTemplateType.EXPORT_PROFILE_REMOVE_ACCESS_CONTROL_LIST, oldUser, exportProfile.getName());

                        triggerReplication = true;
                    }
                }
            }

            ctxt.commit();
        }

        if (triggerReplication) {
            logic.replicationLogic().recordNotifyableChangeAndNotifyVault();
        }
    }

    /**
     * Acceleration is checked only when the settings or the grid ask for it. With encoder support
     * it is used if the encoder has no session limit or the export runner count fits; for example
     * a limit of 3 with 4 runners records NOT_ENOUGH_SESSIONS. Without support the error is
     * UNSUPPORTED. Both errors carry the capability error log.
     */
    public void calculateHardwareAccelerationInfo() {
        GridLogic gridLogic = logic.gridLogic();

        if (logic.settingsLogic().getSettings().isExportsHardwareAccelerated() ||
                gridLogic.isExportHardwareAccelerateConfigured()) {

            CodecHardwareCapabilities caps = logic.getCodecManager().getCodecHardwareCapabilities();
            if (caps.nvencEnabled) {
                if (caps.nvencEncodeLimit == null || gridLogic.getExportRunnerCount() <= caps.nvencEncodeLimit) {
                    usingHardwareAccelerate = true;
                } else {
                    hardwareAccelerationError = new HardwareAccelerationError(HardwareAccelerationError.HardwareAccelerationErrorType.NOT_ENOUGH_SESSIONS, caps.errorLog);
                }
            } else {
                hardwareAccelerationError = new HardwareAccelerationError(HardwareAccelerationError.HardwareAccelerationErrorType.UNSUPPORTED, caps.errorLog);
            }
        }
    }

    public boolean isUsingExportHardwareAccelerate() {
        return this.usingHardwareAccelerate;
    }

    public HardwareAccelerationError getHardwareAccelerationError() {
        return this.hardwareAccelerationError;
    }

    /**
     * Completes the export job whose signature matches an incoming import confirmation. An empty
     * signature, an unknown job or a job not AWAITING_CONFIRMATION is logged and changes nothing;
     * a waiting job is completed, and the notification count listener fires only after commit.
     */
    public void processImportConfirmation(String exportSignature, String url, AuditSession auditSession) {
        if (StringUtil.isEmpty(exportSignature)) {
            LOG.error("Import confirmation failed : No export signature");
            return;
        }

        try (PssHibernateThreadContext ctxt = this.getOuterContext(true)) {
            ExportJob exportJob = ctxt.db.exportJobs.findJobWithSignature(exportSignature);
            if (exportJob == null) {
                LOG.error("Import confirmation failed for export '%s' : Export not found.", exportSignature);
            } else {
                if (exportJob.getState() != ExportJobState.AWAITING_CONFIRMATION) {
                    logStateInfoForUnexpectedConfirmation(exportSignature, exportJob);
                } else {
                    completeConfirmedJob(url, auditSession, exportJob);
                    ctxt.onCommit(() -> listeners.fireUpdateExportNotificationCount(exportJob, false));
                }
            }
            ctxt.commit();
        }
    }

    /**
     * Example: a second confirmation for a SUCCEEDED job logs "ignored", while one for a QUEUED or
     * FAILED job logs "failed".
     */
    private void logStateInfoForUnexpectedConfirmation(String exportSignature, ExportJob exportJob) {
        String desc = jobStoppedState(exportJob.getState()) ? "ignored" : "failed";
        LOG.info("Import confirmation %s for export '%s' : Unexpected state : %s", desc, exportSignature, exportJob.getState());
    }

    private boolean jobStoppedState(@NotNull ExportJobState state) {
        return state == ExportJobState.SUCCEEDED || state == ExportJobState.CANCELLED || state == ExportJobState.DELETED;
    }

    /**
     * Marks the job SUCCEEDED at the current time and saves it through updateExportJob with no
     * audit session, so no update audit is written there. The confirmation audit carries the
     * description plus "; url=" and the URL when there is one, or just the description otherwise.
     */
    private void completeConfirmedJob(String url, AuditSession auditSession, ExportJob exportJob) {
        exportJob.setState(ExportJobState.SUCCEEDED);
        exportJob.setJobCompletionTimeStamp(DateUtil.getNow());
        if (StringUtil.isNotEmpty(url)) {
            // A URL sent with the confirmation replaces any pre-generated one
            exportJob.setUrl(url);
        }

        updateExportJob(exportJob, null);

        String message = exportJob.getDescription() + (exportJob.getUrl() != null ? "; url=" + exportJob.getUrl() : "");
        logic.auditLogic().logAudit(
            AuditEntryBuilder.create(auditSession).withAffectedExportJob(exportJob),
            AuditTemplateType.EXPORT_COMPLETE_CONFIRMATION_RECEIVED,
            message);
    }

    public boolean existsClipTrackingExportProfile() {
        try (PssHibernateThreadContext ctxt = this.getReadOnlyContext()) {
            return ctxt.db.exportProfiles.existsClipTrackingExportProfile();
        }
    }


    /**
     * Prepares an incoming offsite service config before it is stored: three service types rewrite
     * update.offsiteServiceConfig with secrets encrypted or restored, one only validates
     * recipients, and other types pass through. The update must carry a service type, because a
     * switch on a null enum throws NullPointerException. The request gives access to certificates
     * uploaded earlier into its HTTP session.
     */
    public void processAdtoConfig(HttpServletRequest request, ExportProfile profile, ExportProfileAdto update,
        boolean isSimulation) {

        Gson gson = MetadataGsonBuilder.createSimpleGson();
        switch (update.offsiteServiceType) {
            case CRYPTSHARE:
                processCryptshareConfig(gson, update);
                break;
            case AUROR:
                processAurorConfig(gson, profile, update);
                break;
            case EVIDENCE_COM:
                processEvidenceComConfig(request, gson, profile, update);
                break;
            case JUSTIZBOX:
                processJustizboxConfig(request, gson, profile, update, isSimulation);
                break;
            default:
                // Other service types need no processing
                break;
        }
    }

    /**
     * Returns the stored config JSON for the web API with each present secret replaced by the
     * -(noChange)- placeholder, which the incoming processors treat as keep-the-stored-value. Null
     * secrets stay null. Without a service type, for configs that parse to null and for other
     * types the stored string is returned as is; any error becomes an invalid-config web error.
     */
    public String processConfigForAdto(ExportProfile profile) {
        if (profile.getOffsiteServiceType() == null) {
            return profile.getOffsiteServiceConfig();
        }

        try {
            Gson gson = MetadataGsonBuilder.createSimpleGson();
            switch (profile.getOffsiteServiceType()) {
                case AUROR:
                    ExportProfileAurorConfig aurorConfig = profile.asAurorConfig();
                    if (aurorConfig != null) {
                        // Don't send secret key to client
                        if (aurorConfig.clientSecret != null) {
                            aurorConfig.clientSecret = "-(noChange)-";
                        }
                        return gson.toJson(aurorConfig);
                    } else {
                        return profile.getOffsiteServiceConfig();
                    }

                case EVIDENCE_COM:
                    ExportProfileEvidenceComConfig evidenceComConfig = profile.asEvidenceComConfig();
                    if (evidenceComConfig != null) {
                        // Don't send secrets to client
                        if (evidenceComConfig.clientSecret != null) {
                            evidenceComConfig.clientSecret = "-(noChange)-";
                        }
                        if (evidenceComConfig.clientCertificate != null) {
                            evidenceComConfig.clientCertificate = "-(noChange)-";
                        }
                        if (evidenceComConfig.clientCertPassword != null) {
                            evidenceComConfig.clientCertPassword = "-(noChange)-";
                        }
                        return gson.toJson(evidenceComConfig);
                    } else {
                        return profile.getOffsiteServiceConfig();
                    }

                case JUSTIZBOX:
                    ExportProfileJustizboxConfig justizboxConfig = profile.asJustizboxConfig();
                    if (justizboxConfig != null) {
                        // Don't send secrets to client
                        if (justizboxConfig.tokenClientCertPassword != null) {
                            justizboxConfig.tokenClientCertPassword = "-(noChange)-";
                        }
                        if (justizboxConfig.tokenClientCertificate != null) {
                            justizboxConfig.tokenClientCertificate = "-(noChange)-";
                        }
                        if (justizboxConfig.mtlsTrustStorePassword != null) {
                            justizboxConfig.mtlsTrustStorePassword = "-(noChange)-";
                        }
                        if (justizboxConfig.mtlsTrustStore != null) {
                            justizboxConfig.mtlsTrustStore = "-(noChange)-";
                        }

                        return gson.toJson(justizboxConfig);
                    } else {
                        return profile.getOffsiteServiceConfig();
                    }

                default:
                    return profile.getOffsiteServiceConfig();
            }
        } catch (Throwable e) {
            LOG.error(e, "Error processing config for export profile");
            throw new PssWebApplicationException("exportProfileInvalidExportProfileConfig");
        }
    }

    /**
     * Only checks that the parsed config has at least one recipient; the JSON is not rewritten.
     * The missing-recipients error passes through, while parse errors or a null config (Gson
     * returns null for null input) become the invalid-config error.
     */
    private void processCryptshareConfig(Gson gson, ExportProfileAdto update) {
        try {
            ExportProfileCryptshareConfig latestConfig = gson.fromJson(update.offsiteServiceConfig, ExportProfileCryptshareConfig.class);
            if (latestConfig.recipientsAsList().isEmpty()) {
                throw new PssWebApplicationException("exportProfileMissingRecipients");
            }
        } catch (PssWebApplicationException e) {
            throw e;
        } catch (Throwable e) {
            LOG.error(e, "Error processing cryptshare config");
            throw new PssWebApplicationException("exportProfileInvalidCryptshareConfig");
        }
    }

    /**
     * The stored secret is copied back when the placeholder arrives and a stored config exists; it
     * is already encrypted, so it is not encrypted again. A new non-empty secret is encrypted, and
     * an empty one is kept as sent.
     */
    private void processAurorConfig(Gson gson, ExportProfile profile, ExportProfileAdto update) {
        KeyEncryptor encryptor = getLogic().certificateLogic().getEncryptor();
        ExportProfileAurorConfig currentConfig = profile.asAurorConfig();
        try {
            ExportProfileAurorConfig latestConfig = gson.fromJson(update.offsiteServiceConfig, ExportProfileAurorConfig.class);
            //If we already have the password and we're sending back a placeholder, then
            //use the existing password
            if ((currentConfig != null && "-(noChange)-".equals(latestConfig.clientSecret))) {
                latestConfig.clientSecret = currentConfig.clientSecret;
            } else if (StringUtil.isNotEmpty(latestConfig.clientSecret)) {
                latestConfig.clientSecret = encryptor.encrypt(latestConfig.clientSecret);
            }

            //Currently no validation of config

            update.offsiteServiceConfig = gson.toJson(latestConfig);
        } catch (PssWebApplicationException e) {
            throw e;
        } catch (Throwable e) {
            LOG.error(e, "Error processing Auror config");
            throw new PssWebApplicationException("exportProfileInvalidAurorConfig");
        }
    }

    /**
     * The client secret follows the same placeholder and encrypt rule. Certificate handling
     * depends on the stored config: with one, turning TLS off clears certificate and password and
     * TLS on keeps or replaces them; without one, TLS on requires uploaded certificate details. A
     * stored config with TLS staying off leaves these fields as sent. Upload details are always
     * dropped before the JSON is written back.
     */
    private void processEvidenceComConfig(HttpServletRequest request, Gson gson, ExportProfile profile, ExportProfileAdto update) {
        KeyEncryptor encryptor = getLogic().certificateLogic().getEncryptor();
        ExportProfileEvidenceComConfig currentConfig = profile.asEvidenceComConfig();
        try {
            ExportProfileEvidenceComConfig latestConfig = gson.fromJson(update.offsiteServiceConfig, ExportProfileEvidenceComConfig.class);

            //If we already have the client secret and we're sending back a placeholder, then use the existing client secret
            if ((currentConfig != null && "-(noChange)-".equals(latestConfig.clientSecret))) {
                latestConfig.clientSecret = currentConfig.clientSecret;
            } else if (StringUtil.isNotEmpty(latestConfig.clientSecret)) {
                latestConfig.clientSecret = encryptor.encrypt(latestConfig.clientSecret);
            }

            // If we already have the mTLS config and we're sending back a placeholder, then use the existing config
            if (currentConfig != null && (currentConfig.tlsEnabled != latestConfig.tlsEnabled || latestConfig.tlsEnabled)) {
                if (latestConfig.tlsEnabled) {
                    // We are using TLS - Process cert

                    boolean certUpdated = false;
                    // The stored certificate is kept only when the placeholder comes back with no
                    // new upload. Otherwise the upload is unlocked with the new password, or with
                    // the decrypted stored one when the password is the placeholder, and the
                    // result encrypted.
                    if ("-(noChange)-".equals(latestConfig.clientCertificate) && latestConfig.certificateDetails == null) {
                        latestConfig.clientCertificate = currentConfig.clientCertificate;
                    } else { // New certificate or password may have been provided
                        latestConfig.clientCertificate = processClientCertificate(request, currentConfig.clientCertPassword, latestConfig.clientCertPassword, latestConfig.certificateDetails);
                        latestConfig.clientCertificate = encryptor.encrypt(latestConfig.clientCertificate);
                        certUpdated = true;
                    }

                    // Process password
                    if ("-(noChange)-".equals(latestConfig.clientCertPassword)) {
                        latestConfig.clientCertPassword = currentConfig.clientCertPassword;
                    } else if (StringUtil.isNotEmpty(latestConfig.clientCertPassword)) {
                        if (!certUpdated) { // If certificate was updated, we've already tried to unlock it with this password, no need to do it again
                            verifyCertificatePassword(latestConfig.clientCertificate, latestConfig.clientCertPassword);
                        }
                        latestConfig.clientCertPassword = encryptor.encrypt(latestConfig.clientCertPassword);
                    }
                } else {
                    latestConfig.clientCertificate = null;
                    latestConfig.clientCertPassword = null;
                }
            } else if (currentConfig == null && latestConfig.tlsEnabled) {
                // Process certificates on new config
                latestConfig.clientCertificate = processClientCertificate(request, null, latestConfig.clientCertPassword, latestConfig.certificateDetails);
                // A new TLS config has nothing stored, so the uploaded certificate is unlocked
                // with the password as sent; that password is then verified against the encrypted
                // certificate and encrypted itself.
                latestConfig.clientCertificate = encryptor.encrypt(latestConfig.clientCertificate);

                // Verify Password
                if (StringUtil.isNotEmpty(latestConfig.clientCertPassword)) {
                    verifyCertificatePassword(latestConfig.clientCertificate, latestConfig.clientCertPassword);
                    latestConfig.clientCertPassword = encryptor.encrypt(latestConfig.clientCertPassword);
                }
            }
            // Keeps the upload details out of the stored JSON; only the encrypted certificate
            // remains.
            latestConfig.certificateDetails = null;

            update.offsiteServiceConfig = gson.toJson(latestConfig);
        } catch (PssWebApplicationException e) {
            throw e;
        } catch (Throwable e) {
            LOG.error(e, "Error processing evidence.com config");
            throw new PssWebApplicationException("exportProfileInvalidEvidenceComConfig");
        }
    }

    /**
     * Mirrors the certificate handling above for the token client certificate and adds an optional
     * mTLS trust store processed with certificate aliases allowed. In a simulation no certificate,
     * trust store or password field is touched; only the upload details are cleared.
     */
    private void processJustizboxConfig(HttpServletRequest request, Gson gson, ExportProfile profile, ExportProfileAdto update,
        boolean isSimulation) {

        KeyEncryptor encryptor = getLogic().certificateLogic().getEncryptor();
        ExportProfileJustizboxConfig currentConfig = profile.asJustizboxConfig();
        try {
            ExportProfileJustizboxConfig latestConfig = gson.fromJson(update.offsiteServiceConfig, ExportProfileJustizboxConfig.class);

            if (!isSimulation) {
                // If we already have the mTLS config and we're sending back a placeholder, then use the existing config
                if (currentConfig != null && (currentConfig.tokenMtlsEnabled != latestConfig.tokenMtlsEnabled || latestConfig.tokenMtlsEnabled)) {
                    if (latestConfig.tokenMtlsEnabled) {
                        // We are using TLS - Process cert
                        boolean certUpdated = false;
                        if ("-(noChange)-".equals(latestConfig.tokenClientCertificate) && latestConfig.certificateDetails == null) {
                            latestConfig.tokenClientCertificate = currentConfig.tokenClientCertificate;
                        } else { // New certificate or password may have been provided
                            latestConfig.tokenClientCertificate = processClientCertificate(request, currentConfig.tokenClientCertPassword, latestConfig.tokenClientCertPassword, latestConfig.certificateDetails);
                            latestConfig.tokenClientCertificate = encryptor.encrypt(latestConfig.tokenClientCertificate);
                            certUpdated = true;
                        }

                        // Process password
                        if ("-(noChange)-".equals(latestConfig.tokenClientCertPassword)) {
                            latestConfig.tokenClientCertPassword = currentConfig.tokenClientCertPassword;
                        } else if (StringUtil.isNotEmpty(latestConfig.tokenClientCertPassword)) {
                            if (!certUpdated) { // If certificate was updated, we've already tried to unlock it with this password, no need to do it again
                                verifyCertificatePassword(latestConfig.tokenClientCertificate, latestConfig.tokenClientCertPassword);
                            }
                            latestConfig.tokenClientCertPassword = encryptor.encrypt(latestConfig.tokenClientCertPassword);
                        }

                        // Process mTLS Trust Store? (if mTLS is enabled)
                        if (latestConfig.mtlsTrustStoreEnabled) {
                            // The trust store follows the same keep, replace and password rules as
                            // the certificate, but each unlock and check allows certificate
                            // aliases; with the trust store disabled both of its fields are
                            // cleared.
                            boolean storeUpdated = false;
                            if ("-(noChange)-".equals(latestConfig.mtlsTrustStore) && latestConfig.trustStoreDetails == null) {
                                latestConfig.mtlsTrustStore = currentConfig.mtlsTrustStore;
                            } else { // New certificate or password may have been provided
                                latestConfig.mtlsTrustStore = processClientCertificate(request, currentConfig.mtlsTrustStorePassword, latestConfig.mtlsTrustStorePassword, latestConfig.trustStoreDetails,  true);
                                latestConfig.mtlsTrustStore = encryptor.encrypt(latestConfig.mtlsTrustStore);
                                storeUpdated = true;
                            }

                            // Process password
                            if ("-(noChange)-".equals(latestConfig.mtlsTrustStorePassword)) {
                                latestConfig.mtlsTrustStorePassword = currentConfig.mtlsTrustStorePassword;
                            } else if (StringUtil.isNotEmpty(latestConfig.mtlsTrustStorePassword)) {
                                if (!storeUpdated) { // If mTLS Trust store was updated, we've already tried to unlock it with this password, no need to do it again
                                    verifyCertificatePassword(latestConfig.mtlsTrustStore, latestConfig.mtlsTrustStorePassword, true);
                                }
                                latestConfig.mtlsTrustStorePassword = encryptor.encrypt(latestConfig.mtlsTrustStorePassword);
                            }
                        } else { // No mTLS Trust Store enabled, discard details
                            latestConfig.mtlsTrustStore = null;
                            latestConfig.mtlsTrustStorePassword = null;
                        }

                    } else {
                        latestConfig.tokenClientCertificate = null;
                        latestConfig.tokenClientCertPassword = null;
                        latestConfig.mtlsTrustStore = null;
                        latestConfig.mtlsTrustStorePassword = null;
                    }
                } else if (currentConfig == null && latestConfig.tokenMtlsEnabled) {
                    // Process certificates on new config
                    latestConfig.tokenClientCertificate = processClientCertificate(request, null, latestConfig.tokenClientCertPassword, latestConfig.certificateDetails);
                    // For a new config the certificate, and the trust store when enabled, need
                    // uploaded details, or processClientCertificate rejects the request.
                    latestConfig.tokenClientCertificate = encryptor.encrypt(latestConfig.tokenClientCertificate);

                    // Verify Password
                    if (StringUtil.isNotEmpty(latestConfig.tokenClientCertPassword)) {
                        verifyCertificatePassword(latestConfig.tokenClientCertificate, latestConfig.tokenClientCertPassword);
                        latestConfig.tokenClientCertPassword = encryptor.encrypt(latestConfig.tokenClientCertPassword);
                    }

                    // Process mTLS Trust store, if enabled
                    if (latestConfig.mtlsTrustStoreEnabled) {
                        latestConfig.mtlsTrustStore = processClientCertificate(request, null, latestConfig.mtlsTrustStorePassword, latestConfig.trustStoreDetails, true);
                        latestConfig.mtlsTrustStore = encryptor.encrypt(latestConfig.mtlsTrustStore);

                        // Verify password
                        if (StringUtil.isNotEmpty(latestConfig.mtlsTrustStorePassword)) {
                            verifyCertificatePassword(latestConfig.mtlsTrustStore, latestConfig.mtlsTrustStorePassword, true);
                            latestConfig.mtlsTrustStorePassword = encryptor.encrypt(latestConfig.mtlsTrustStorePassword);
                        }
                    }
                }
            }
            // Both kinds of upload details are dropped in every case, simulation included, before
            // the JSON is written back.
            latestConfig.certificateDetails = null;
            latestConfig.trustStoreDetails = null;

            update.offsiteServiceConfig = gson.toJson(latestConfig);
        } catch (PssWebApplicationException e) {
            throw e;
        } catch (Throwable e) {
            LOG.error(e, "Error processing Justizbox config");
            throw new PssWebApplicationException("exportProfileInvalidJustizboxConfig");
        }
    }

    /**
     * Certificate aliases are not allowed on this path.
     */
    private String processClientCertificate(HttpServletRequest request, String currentCertPassword, String latestCertPassword, SSLDetailAdto latestCertificateDetails) {
        return processClientCertificate(request, currentCertPassword, latestCertPassword, latestCertificateDetails, false);
    }


    /**
     * Unlocks an uploaded certificate and returns it base64-encoded but not yet encrypted; callers
     * encrypt it. Missing upload details throw before the try, so that error reaches the caller as
     * is; any failure inside, including an unlock failure, becomes
     * errorVerifyingClientCertificateOrPassword. With the placeholder password, the stored
     * encrypted password is decrypted and used.
     */
    private String processClientCertificate(HttpServletRequest request, String currentCertPassword, String latestCertPassword, SSLDetailAdto latestCertificateDetails,
        boolean allowCertAlias) {

        if (latestCertificateDetails == null) {
            // Can't proceed without the certificate details
            throw new PssWebApplicationException("errorLockedCertificateNotFound");
        }

        try {
            String password;
            // If we already have the password and we're sending back a placeholder, then use the existing password
            if ("-(noChange)-".equals(latestCertPassword)) {
                password = logic.certificateLogic().getEncryptor().decrypt(currentCertPassword);
            } else { // New certificate or password may have been provided
                password = latestCertPassword;
            }
            return tryUnlockClientCertificate(request, latestCertificateDetails, password, allowCertAlias);
        } catch (Throwable e) {
            LOG.error(e, "Error processing client certificate");
            throw new PssWebApplicationException("errorVerifyingClientCertificateOrPassword");
        }
    }

    /**
     * The locked certificate bytes are read from the HTTP session under cert-locked- plus the
     * upload id; CertificateResourceUtil must unlock that upload with the password, and a null
     * result is an error. The returned base64 string encodes those session bytes.
     */
    private String tryUnlockClientCertificate(HttpServletRequest request, SSLDetailAdto latestCertificateDetails, String password,
        boolean allowCertAlias) {

        //Unlock the certificate and return the base64 encoded certificate
        HttpSession session = request.getSession();
        byte[] cert = (byte[]) session.getAttribute("cert-locked-" + latestCertificateDetails.uploadId); // Should have been stored by previous upload call
        SSLDetailAdto unlockedCert = CertificateResourceUtil.unlockCertificate(password, latestCertificateDetails.uploadId, request, allowCertAlias);
        if (unlockedCert == null) {
            throw new PssWebApplicationException("errorUnlockingCertificate");
        }

        return StringUtil.toBase64(cert);
    }

    void verifyCertificatePassword(String clientCertificate, String certPassword) {
        verifyCertificatePassword(clientCertificate, certPassword, false);
    }

    /**
     * Checks a password against a stored certificate: the encrypted base64 string is decrypted,
     * decoded and unlocked with the password. An empty certificate skips the check. A null unlock
     * result and every other failure, a null password included, surface as
     * errorVerifyingClientCertificateOrPassword, because the catch also replaces the unlocking
     * error thrown inside the try.
     */
    void verifyCertificatePassword(String clientCertificate, String certPassword, boolean allowCertAlias) {
        try {
            if (StringUtil.isEmpty(clientCertificate)) {
                return;
            }
            String decrypted = logic.certificateLogic().getEncryptor().decrypt(clientCertificate);
            byte[] certBytes = StringUtil.base64toByteArray(decrypted);
            VdsCertificate certificate = SSLUtil.unlockCertificate(certBytes, certPassword.toCharArray(), allowCertAlias);
            if (certificate == null) {
                throw new PssWebApplicationException("errorUnlockingCertificate");
            }
        } catch (Throwable e) {
            LOG.error(e, "Error verifying certificate password");
            throw new PssWebApplicationException("errorVerifyingClientCertificateOrPassword");
        }
    }

    /**
     * On the core the clip status is written locally using the job's signature and incident id, so
     * the job must have an incident; other nodes send the job, clip id and status to the core
     * through the grid logic.
     */
    public void updateClipExportStatus(ExportJob exportJob, IncidentVideoClip clip, TrackedExportStatus trackedExportStatus) {
        if (logic.gridLogic().isDbCore()) {
            doUpdateClipExportStatus(exportJob.getSignature(), exportJob.getIncident().getId(), clip.getId(), trackedExportStatus);
        } else {
            logic.gridLogic().updateClipExportTrackingStatusOnCore(exportJob, clip.getId(), trackedExportStatus);
        }
    }

    /**
     * Sets the status on the incident's clip with the given id and saves the incident; an unknown
     * clip id leaves the clips unchanged but the incident is still saved. A missing incident is
     * logged and ignored, and any other error is logged, never thrown.
     */
    public void doUpdateClipExportStatus(String exportSignature, long incidentId, long clipId, TrackedExportStatus trackedExportStatus) {
        try {
            Incident incident = logic.getIncident(incidentId);
            if (incident == null) {
                LOG.error("Incident %s not found for export job %s", incidentId, exportSignature);
                return;
            }

            incident.getClips().stream()
                .filter(c -> c.getId().equals(clipId))
                .findFirst()
                .ifPresent(c -> c.setExportStatus(trackedExportStatus));

            logic.updateIncident(incident, null, null, null, null, null);
            LOG.info("Updated export (%s) status for clip %s to %s", exportSignature, clipId, trackedExportStatus);
        } catch (Throwable e) {
            LOG.error(e, "Error updating clip export status");
        }
    }

    /**
     * Returns a new service object on each call.
     */
    public DownloadExportService downloadExportService(){
        return new DownloadExportService(getLogic());
    }

    /**
     * Only offsite profiles of one service type trigger initialisation of that service, with false
     * passed to initialiseIfNecessary; null profiles and other types do nothing, and errors are
     * logged rather than thrown.
     */
    public void profileCreated(ExportProfile profile) {
        if (profile == null) {
            return;
        }

        try {
            if (profile.isOffsiteExport()) {
                if (profile.getOffsiteServiceType() == OffsiteServiceType.AUROR) {
                    logic.aurorLogic().initialiseIfNecessary(false);
                }
            }
        } catch (Throwable e) {
            LOG.error(e, "Error initialising export profile service");
        }
    }
}
