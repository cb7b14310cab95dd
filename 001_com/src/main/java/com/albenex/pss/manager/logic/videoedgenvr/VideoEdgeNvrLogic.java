/*
 * Tracks video edge NVRs and the video files queued for transfer to each, and prunes stale records
 * from the database. Callers pull batches through createNvrFilesForNewVideos, which registers the
 * NVR and tops up its queue with recent videos. Callers then report results through
 * acknowledgeTransfer. On construction and then on a daily self-rescheduling task, the class
 * deletes queue entries whose video is deleted and NVRs that have not connected within the
 * configured number of days. Registered media listeners are notified when a download completes and
 * are dropped once they return true.
 */
package com.albenex.pss.manager.logic.videoedgenvr;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.model.VideoEdgeNvr;
import com.albenex.pss.manager.model.VideoEdgeNvrFile;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.webserver.api.dto.VideoEdgeNvrAcknowledgmentAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class VideoEdgeNvrLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();
    /**
     * Upper bound on how many NVR files one createNvrFilesForNewVideos call returns, counting
     * existing and newly created entries together.
     */
    private static final int MAX_SEND_SIZE = 50;
    /**
     * Holds only the most recently scheduled run, because each run replaces it when it reschedules
     * itself.
     */
    private ScheduledFuture<?> tidyUpTask;
    /**
     * Synchronized list whose lock is the list itself, so the synchronized blocks below share the
     * same monitor as its own methods.
     */
    public List<VideoEdgeMediaListener> listeners = Collections.synchronizedList(new ArrayList<>());

    public VideoEdgeNvrLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);

        tidyUpNvrs();
        scheduleTidyUpTask();
        // Here listeners is the constructor parameter, the server listener set, not the field of
        // the same name.
        listeners.addServerListener(new RecordingAvailableListener());
    }

    public void addListener(VideoEdgeMediaListener listener) {
        synchronized (this.listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(VideoEdgeMediaListener listener) {
        synchronized (this.listeners) {
            listeners.remove(listener);
        }
    }

    public void scheduleTidyUpTask() {
        // Each run schedules the next with a one-day delay instead of using a fixed-rate schedule.
        tidyUpTask = logic.scheduleLongTask(() -> {
            LOG.info("Running tidy Video Edge NVR tidy up");
            try {
                tidyUpNvrs();
            } finally {
                // Rescheduling in finally keeps the daily cycle alive even when tidy-up throws.
                scheduleTidyUpTask();
            }
        }, 1, TimeUnit.DAYS);
    }

    public void tidyUpNvrs() {
        // Orphaned file entries are cleared before old NVRs are removed together with their own
        // files.
        deleteUnusedNvrFiles();
        deleteUnusedNvr();
    }

    public void shutdown() {
        if (tidyUpTask != null) {
            tidyUpTask.cancel(false);
        }
    }

    public VideoEdgeNvrFile updateNvrWithVideo(VideoEdgeNvr videoEdgeNvr
            , VideoFile videoFile) {
        return new VideoEdgeNvrFile(videoEdgeNvr, videoFile);
    }

    public void deleteUnusedNvrFiles() {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            ctxt.db.videoEdgeNvrFiles.deleteWhereVideoIsDeleted();
            ctxt.commit();
        }
    }

    public List<VideoEdgeNvrFile> createNvrFilesForNewVideos(String nvrId
            , List<Device> devices
            , Long start
            , Long end
            , Logic logic) {
        // A null or negative start is treated as 0.
        if (start == null || start < 0) start = 0L;
        // The version number is taken before any query, so videos versioned during this call are
        // not skipped later.
        Long nextVersionNumber = ReplicatableVersionNumber.getVersionNumberLessThanAllFutureVersionNumbers();
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
            // NVR = network video recorder/recording
            VideoEdgeNvr nvr = createOrUpdateNvrById(nvrId, ctxt);
            List<VideoEdgeNvrFile> nvrFiles = ctxt.db.videoEdgeNvrFiles.findBySequence(nvr
                    , devices
                    , start
                    , end
                    , MAX_SEND_SIZE);
            // Example: 30 existing entries give a fetchSize of 20. If only 12 videos come back, 12
            // < 20, so the NVR is marked as caught up to nextVersionNumber.
            if (nvrFiles.size() < MAX_SEND_SIZE) {
                int fetchSize = MAX_SEND_SIZE - nvrFiles.size();
                List<VideoFile> videos = ctxt.db.videoFiles.getRecentVideoFilesForNvr(nvr, fetchSize);
                if (videos.size() < fetchSize) {
                    nvr.setLastProcessedVideoVersion(nextVersionNumber);
                }
                for (VideoFile video : videos) {
                    // Goes through the passed-in logic instance rather than this one.
                    VideoEdgeNvrFile nvrFile = logic.videoEdgeNvrLogic().updateNvrWithVideo(nvr, video);
                    ctxt.db.videoEdgeNvrFiles.save(nvrFile);
                    // Every new video is saved for the NVR. Only those on the requested devices
                    // are returned, or all of them when devices is null.
                    if (devices == null || devices.contains(video.getDevice())) {
                        nvrFiles.add(nvrFile);
                    }
                }
            }
            ctxt.commit();
            return nvrFiles;
        }
    }

    public VideoEdgeNvr createOrUpdateNvrById(String nvrId
            , PssHibernateThreadContext ctxt) {
        // An unknown id creates a new NVR. A known one only gets its last-connected time
        // refreshed.
        VideoEdgeNvr nvr = ctxt.db.videoEdgeNvrs.findByNvrId(nvrId);
        if (nvr == null) {
            nvr = new VideoEdgeNvr(nvrId);
            ctxt.db.videoEdgeNvrs.save(nvr);
        } else {
            nvr.setLastConnected(DateUtil.getInstant());
        }
        return nvr;
    }

    public void deleteUnusedNvr() {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            List<VideoEdgeNvr> nvrs = ctxt.db.videoEdgeNvrs.findAll();
            // With no NVRs, the method commits and returns without computing a cutoff.
            if(nvrs == null || nvrs.isEmpty()) {
                ctxt.commit();
                return;
            }
            for (VideoEdgeNvr nvr : nvrs) {
                // Example: with a deletion setting of 30 days, an NVR last connected 31 days ago
                // is deleted.
                if (nvr.getLastConnected()
                        .isBefore(DateUtil.getInstant()
                                .minus(logic.getInitSettings().getVideoEdgeNvrDeletionDays()
                                        , ChronoUnit.DAYS))) {
                    // The NVR's file entries are deleted before the NVR itself.
                    ctxt.db.videoEdgeNvrFiles.deleteAllForNvr(nvr);
                    ctxt.db.videoEdgeNvrs.delete(nvr);
                }
            }
            ctxt.commit();
        }
    }

    public void acknowledgeTransfer(VideoEdgeNvr nvr, VideoEdgeNvrAcknowledgmentAdto adto) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            // Either list may be null or empty, in which case that list is skipped.
            if (adto.acknowledgements != null && !adto.acknowledgements.isEmpty()) {
                List<VideoEdgeNvrFile> nvrFiles = ctxt.db.videoEdgeNvrFiles.findInSequenceList(nvr
                        , adto.acknowledgements);
                for (VideoEdgeNvrFile acknowledged : nvrFiles) {
                    acknowledged.setDownloaded(true);
                }
            }
            if (adto.failures != null && !adto.failures.isEmpty()) {
                List<VideoEdgeNvrFile> nvrFiles = ctxt.db.videoEdgeNvrFiles.findInSequenceList(nvr
                        , adto.failures);
                for (VideoEdgeNvrFile failed : nvrFiles) {
                    // Failed transfers are marked downloaded just like acknowledged ones and
                    // differ only by being logged.
                    failed.setDownloaded(true);
                    LOG.info("Nvr File failed : " + failed.getId());
                }
            }
            ctxt.commit();
        }
    }

    private class RecordingAvailableListener implements PssServerListener.DownloadListener {
        @Override
        public void videoDownloadCompleted(VideoFile videoFile) {
            // Iterating a synchronized list needs this explicit lock. Listeners returning true are
            // removed through the iterator during the pass.
            synchronized (listeners) {
                Iterator<VideoEdgeMediaListener> listenerIterator = listeners.iterator();
                while (listenerIterator.hasNext()) {
                    if (listenerIterator.next().videoDownloadedNotification()) {
                        listenerIterator.remove();
                    }
                }
            }
        }
    }
}
