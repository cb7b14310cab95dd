/*
 * Exports one CSV row per video file found by a filter built from the job's system start and end
 * times, pre-recordings included. doReport writes the title and parameter rows to the data writer
 * and the column headers to the main writer. It then pages through results sorted newest first,
 * BATCH_SIZE at a time, and sets the page spec's start entity id to the last video written after
 * each row. Each page yields rows until a query returns nothing but the already-written start
 * entity. findVideoHash supplies the SHA-256 column. createReport times the run and marks the job
 * ready with CSV, or failed with the error text.
 */
package com.albenex.pss.manager.model.reports.videos;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.awt.Dimension;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideosReportHandler extends ReportHandler {

    private static final Log LOG = Log.makeLog();

    /**
     * This is the page size passed to every find call.
     */
    private static final int BATCH_SIZE = 1000;


    @Override
    public ReportJob createReport(ReportJob job, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) {
        session.progressChanged(null, "Initialising...");
        try {
            session.progressChanged(null, "Writing out report...");

            long start = System.currentTimeMillis();

            doReport(job, reportDir, session, logic);

            LOG.info("Videos report completed in %ss", (System.currentTimeMillis() - start) / 1000);
            job.setAvailableFormats(ReportJob.ReportFormat.CSV);
            job.reportReady();
            
        } catch (Exception t) {
            LOG.error(t, "Error creating report");
            job.reportFailed("Error creating report: " + StringUtil.errorToString(t));
        }

        return job;
    }


    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportThread.ReportSession session, Logic logic) {
        // A fixed estimate is returned whatever the job.
        return 1000;
    }


    private void doReport(ReportJob job, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) throws IOException {
        // The system Date values drive the database filter, while the local dates below are only
        // printed in the header rows.
        Date startDate = job.getSystemStartDateTime();
        Date endDate = job.getSystemEndDateTime();
        LocalDate localStartDate = job.getStartDate();
        LocalDate localEndDate = job.getEndDate();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {

            try (
            CSVWriter writer = createCsvWriter(reportDir, job);
            CSVWriter dataWriter = createCsvDataWriter(reportDir, job);
            ) {
                UiBundle.Accessor uiBundle = logic.getServerBundle();

                // The day count printed in the end-date row is daysUntil plus one.
                int nDays = DateUtil.daysUntil(localStartDate, localEndDate)+1;
                
                dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportVideosTitle) });
                dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportStartDate) + ":", formatCsvDate(localStartDate) });
                dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportEndDate) + ":", formatCsvDate(localEndDate), "(" + nDays + " " + uiBundle.getString(UiBundle.Key.ReportDays) + ")" });
                dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportDayStartsAt) + ":", uiBundle.formatTime(job.getReportTime()) });
                dataWriter.writeNext(new String[] { "" });
                
                // The header order must match the order in which values are added for each video
                // below.
                List<String> columnHeaders = new ArrayList<>();

                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosUrn));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosRecordingIdentifier));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosRecordingRecordingIndex));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsername));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportBadgeId));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportStartTime));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportEndTime));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportDuration));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosQuality));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosDataSizeMb));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosBookmarked));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosInIncident));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosDeleted));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportVideosSha256));
                
                writer.writeNext(columnHeaders.toArray(new String[0]));

                VideoFileFilter filter = new VideoFileFilter();
                filter.start = startDate;
                filter.end = endDate;
                filter.visibility = new OwnedItemVisibility(null, 31, 31, true);
                filter.includePreRecordings = true;

                // Paging depends on a stable order: the offset stays 0, and the start entity id
                // set after each row marks where the next query resumes.
                VideoFileSortOrder order = VideoFileSortOrder.STARTTIME_DESC;
                PagedSearchSpec pageSpec = new PagedSearchSpec(0, BATCH_SIZE);
                DateTimeFormatter durationFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");

                // The size is shown with up to two decimals, rounded half-up, and trailing zeros
                // are dropped, so 2500000 bytes prints as "2.5" and 3000000 prints as "3".
                DecimalFormat df = new DecimalFormat("#.##");
                df.setRoundingMode(RoundingMode.HALF_UP);

                int processed = 0;
                boolean hasResults = true;
                // The loop ends when a page yields no new video.
                while (hasResults) {
                    // hasResults is reset for each page and set again only by a video that is not
                    // the start entity.
                    hasResults = false;
                    PagedSearchResults<VideoFile> videos = ctxt.db.videoFiles.find(filter, order, pageSpec);
                    for (VideoFile vid : videos.getResults()) {
                        // The video matching the start entity id was written as the last row of
                        // the previous page, so it is skipped here to avoid a duplicate row.
                        if (vid.getId().equals(pageSpec.getStartEntityId())) {
                            continue;
                        }
                        hasResults = true;
                        processed++;
                        
                        // A video counts as deleted if deletion was only requested, as well as
                        // when it already has a deletion timestamp.
                        boolean deleted = vid.isDeletionRequested() || vid.getDeletionTimeStamp() != null;
                        boolean inIncident = vid.getIncidentCount() > 0;
                        // duration is held in 90 kHz clock ticks
                        Duration dur = Duration.ofMillis(vid.getDuration() / 90);
                        boolean hasBookmark = StringUtil.isNotEmpty(vid.getBookmarkConfig());

                        List<String> values = new ArrayList<>();
                        
                        StringBuilder resolution = new StringBuilder();
                        // A resolution is given only when both frame dimensions are positive, and
                        // the size shown is the one after the video's transform.
                        if (vid.getFrameWidth() > 0 && vid.getFrameHeight() > 0) {
                            Dimension size = vid.getTransform().apply(new Dimension(vid.getFrameWidth(), vid.getFrameHeight()));
                            resolution.append(size.width).append("x").append(size.height);
                        }
                        // A frame rate at or below 0.1 is left out; otherwise it is appended with
                        // one decimal, giving for example "1920x1080 @30.0 fps", or "@30.0 fps"
                        // alone with no size.
                        if (vid.getFps() > 0.1f) {
                            double fps = vid.getFps();
                            if (resolution.length() >0 ) {
                                resolution.append(" ");
                            }
                            resolution.append("@").append(String.format("%.1f", fps)).append(" fps");
                        }

                        values.add(vid.getUrn());
                        values.add("" + vid.getRecordingIdentifier());
                        values.add("" + vid.getIndex());
                        // A video with no operator gets an empty username cell.
                        values.add(vid.getOperator() != null ? vid.getOperator().getUsername() : "");
                        values.add(vid.getDevice().getDisplayId());
                        values.add(formatCsvDateTime(vid.getStartTimeStamp()));
                        values.add(formatCsvDateTime(vid.getEndTimeStamp()));
                        // The duration is printed by adding it to midnight and formatting the
                        // result as HH:mm:ss.
                        values.add(durationFormatter.format(LocalTime.MIDNIGHT.plus(dur)));
                        values.add(resolution.toString());
                        // Dividing by 1,000,000 gives the size in decimal megabytes.
                        values.add(df.format(vid.safeGetSize()/1_000_000d));
                        values.add("" + hasBookmark);
                        values.add("" + inIncident);
                        values.add("" + deleted);
                        values.add(findVideoHash(vid));

                        writer.writeNext(values.toArray(new String[0]));

                        // The id of this row becomes the start entity for the next find, so each
                        // page continues after the last video written.
                        pageSpec.setStartEntityId(vid.getId());
                    }
                    // evictAll runs once per page, after that page's rows are written and before
                    // the next find.
                    ctxt.db.videoFiles.evictAll();
                    
                    // Flushing and progress happen only for pages that wrote at least one row.
                    if (hasResults) {
                        writer.flush();
                        session.progressChanged(null, "Processed " + processed + " videos...");
                    }
                }
            }
        }
    }


    /**
     * The SHA-256 digest made for DOWNLOAD_ORIGINAL is preferred, then the one made for DOWNLOAD,
     * and an empty string is returned when the video has neither.
     */
    String findVideoHash(VideoFile vid) {
        Digest downloadDigest = vid.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD_ORIGINAL);
        if (downloadDigest != null) {
            return downloadDigest.toString();
        }

        downloadDigest = vid.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD);
        return downloadDigest != null ? downloadDigest.toString() : "";
    }

}
