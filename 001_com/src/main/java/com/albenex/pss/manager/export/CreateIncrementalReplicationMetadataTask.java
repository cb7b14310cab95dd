/*
 * Narrows the replication metadata export of the base class to entries from a version window
 * onwards. doRun has to set versionWindow before calling super.doRun, because getVersionWindow and
 * every iterate override read it; called before doRun, they would find it null. Each iterate
 * override passes only the window start to the matching processAll method, together with the
 * builder and processor it was given. The window end is reported only through getVersionWindow.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.metadata.AuditEntryMetadata;
import com.albenex.pss.manager.metadata.ChargeEntryMetadata;
import com.albenex.pss.manager.metadata.GeoFixEntryMetadata;
import com.albenex.pss.manager.metadata.IncidentMetadata;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.metadata.OfficerPreferencesMetadata;
import com.albenex.pss.manager.metadata.UserPairingProfileMetadata;
import com.albenex.pss.manager.metadata.VideoFileMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Range;

import java.io.IOException;

/**
 * This task creates a replication metadata file.
 * Only entries from the start of the job's metadata version window onwards are queried.
 */
public class CreateIncrementalReplicationMetadataTask extends CreateReplicationMetadataTask {

    private static final Log LOG = Log.makeLog();

    /**
     * Null until doRun has run; written once per run.
     */
    private Range<Long> versionWindow;

    protected CreateIncrementalReplicationMetadataTask(ExportTaskHelper helper) {
        super(helper);
    }

    @Override
    protected void doRun() throws InterruptedException, IOException {
        // The window end is taken at the start of the export, before any metadata is scanned.
        Long windowStart = helper.getJob().getMetadataVersionWindowStart();
        // The end is taken before any metadata is scanned, so versions written during the export
        // lie above it and are left to a later window.
        long windowEnd = helper.getLogic().getReplicationVersionNumberLessThanAllFutureVersionNumbers();

        LOG.info("Exporting metadata in window[%d - %d]...", windowStart, windowEnd);

        // A job with no stored start gets -1 as the lower bound, for example a window of [-1 -
        // windowEnd].
        this.versionWindow = new Range<Long>(windowStart == null ? -1 : windowStart, windowEnd);

        // The base run does the actual export and calls back into the overrides below, which now
        // see the window.
        super.doRun();
    }

    @Override
    protected Range<Long> getVersionWindow() {
        return this.versionWindow;
    }

    @Override
    protected void iterateVideoFiles(MetadataBuilder metadataBuilder, QueryResultProcessor<VideoFileMetadata> processor) {
        // Video file metadata is queried from the window start; the window end is not passed to
        // the query.
        helper.getLogic().videoLogic().processAllVideoMetadata(
            this.versionWindow.getStart(),
            metadataBuilder,
            processor);
    }

    @Override
    protected void iterateIncidents(MetadataBuilder metadataBuilder, QueryResultProcessor<IncidentMetadata> processor) {
        helper.getLogic().processAllIncidentMetadata(
            this.versionWindow.getStart(),
            metadataBuilder,
            processor);
    }

    @Override
    protected void iterateAuditEntries(MetadataBuilder metadataBuilder, QueryResultProcessor<AuditEntryMetadata> processor) {
        helper.getLogic().processAllAuditEntryMetadata(
            this.versionWindow.getStart(),
            metadataBuilder,
            processor);
    }

    @Override
    protected void iterateGeoLocationEntries(MetadataBuilder metadataBuilder, QueryResultProcessor<GeoFixEntryMetadata> processor) {
        helper.getLogic().processAllGeoLocationEntryMetadata(
            this.versionWindow.getStart(),
            metadataBuilder,
            processor);
    }

    @Override
    protected void iterateChargeEntries(MetadataBuilder metadataBuilder, QueryResultProcessor<ChargeEntryMetadata> processor) {
        helper.getLogic().processAllChargeEntryMetadata(
            this.versionWindow.getStart(),
            metadataBuilder,
            processor);
    }

    @Override
    protected void iterateBlePairingEntries(MetadataBuilder metadataBuilder, QueryResultProcessor<UserPairingProfileMetadata> processor) {
        // The same pattern as the other overrides is applied to user pairing profiles, filtered
        // only by the window start.
        this.helper.getLogic().processAllUserPairingMetadata(versionWindow.getStart(), metadataBuilder, processor);
    }

    @Override
    protected void iterateOfficerPreferencesEntries(MetadataBuilder metadataBuilder, QueryResultProcessor<OfficerPreferencesMetadata> processor) {
        this.helper.getLogic().processAllOfficerPreferencesMetadata(this.versionWindow.getStart(), metadataBuilder, processor);
    }


}
