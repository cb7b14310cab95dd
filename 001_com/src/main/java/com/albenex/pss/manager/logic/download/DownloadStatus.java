/*
 * Holds one download's state, progress flags and pause or abandon cause. Renders them as localized
 * text for a per-file view, as a device-level summary line, or as a coarse SimpleWebStatus.
 * Percentages are bucketed before display and before comparison: current percent down to a
 * multiple of 10, total percent to a whole number. updateRequired uses the same buckets, so
 * callers need only push a new snapshot when something visible changes. AbandonCause also records
 * which causes permit a restart or mothballing.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.i18n.UiBundle.Accessor;
import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.manager.model.DeviceStatus.SimpleWebStatus;
import com.albenex.pss.manager.model.download.DownloadState;
import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;

/**
 * A snapshot of the download status of a file returned to UI threads/clients.
 */
public class DownloadStatus implements Serializable {
    private static final long serialVersionUID = -3442075634030784518L;

    /**
     * Current percent is shown in steps of 10, for example 47 displays as 40.
     */
    private static final int CURRENT_PERCENT_ROUND = 10;
    /**
     * A step of 1 leaves the total percent unchanged apart from passing null through.
     */
    private static final int TOTAL_PERCENT_ROUND = 1;

    private DownloadState state;
    private String remoteFilename;
    private boolean queued;
    /**
     * Null means no progress is known yet; deviceStatusString then uses its "starting" text and
     * the per-file text omits the percentage.
     */
    private Integer currentPercentDone;

    private boolean analysing;

    private boolean updatingDatabase;
    private AbandonCause abandonCause;
    private PauseCause pauseCause;
    private Integer totalPercentDone;

    /**
     * Of these causes, only PausedForStreaming changes the text produced here; the others all
     * render as plain paused.
     */
    public static enum PauseCause {
        Requested, FilesystemFull, PrematureClose, DelayedRetry, PausedForStreaming, Mothballing
    }

    public static enum AbandonCause {
        NoDiskSpace, Old, ConnectionFailed, ConnectionTerminated, Error, OthersFailed, FileSpaceError, Deferred,
        DeadWorker, CouldntAcquireLock, RestartVolatile, FileTooLarge, Cancelling;

        /**
         * Only a dead worker counts as restartable.
         */
        public boolean canRestart() {
            return this == DeadWorker;
        }

        public boolean canMothball() {
            // Only the two connection causes allow mothballing.
            return this == ConnectionFailed || this == ConnectionTerminated;
        }
    }

    protected DownloadStatus() {
    }

    public DownloadStatus(DownloadState state, String remoteFilename, boolean queued, Integer currentPercentDone,
            boolean analysing, boolean updatingDatabase, AbandonCause abandonCause, PauseCause pauseCause,
            Integer totalPercentDone) {
        this.state = state;
        this.remoteFilename = remoteFilename;
        this.queued = queued;
        this.currentPercentDone = currentPercentDone;
        this.analysing = analysing;
        this.updatingDatabase = updatingDatabase;
        this.abandonCause = abandonCause;
        this.pauseCause = pauseCause;
        this.totalPercentDone = totalPercentDone;
    }

    @Override
    public String toString() {
        // An abandon cause takes precedence over progress, so an abandoned download never shows a
        // percentage here.
        if (abandonCause != null) {
            return state + ":" + abandonCause;
        }
        else if (currentPercentDone != null) {
            return state + ":" + currentPercentDone + "%";
        }
        else {
            return state.toString();
        }
    }

    public String toString(Accessor ui) {
        return stateString(ui, false);
    }

    /**
     * With forDeviceStatus set, some states get shorter text: downloading drops the queued,
     * analysing or database detail and the percent, and cancelled and abandoned states use
     * device-level keys.
     */
    private String stateString(Accessor ui, boolean forDeviceStatus) {
        switch (state) {
        case sWaitingMothballed:
        case sWaiting:
            return ui.getString(Key.DownloadStatusWaiting);
        case sReservingSpace:
            return ui.getString(Key.DownloadStatusReservingSpace);
        case sPausing:
            // The percent is rounded down to a multiple of 10, the same as in the downloading
            // case.
            return ui.formatString(Key.DownloadStatusAddPercentDone, ui.getString(Key.DownloadStatusPausing),
                    roundCurrent(currentPercentDone));
        case sPaused:
            if (pauseCause == PauseCause.PausedForStreaming) {
                return ui.getString(Key.DeviceStatusPausedForStreaming);
            }
            else {
                return ui.getString(Key.DownloadStatusPaused);
            }
        case sDownloading: {
            if (forDeviceStatus) {
                return ui.getString(Key.DownloadStatusDownloading);
            }

            String str;
            // Queued wins over analysing, which wins over updating the database; plain downloading
            // is the fallback.
            if (queued) {
                str = ui.getString(Key.DownloadStatusQueued);
            }
            else if (analysing) {
                str = ui.getString(Key.DownloadStatusAnalysing);
            }
            else if (updatingDatabase) {
                str = ui.getString(Key.DownloadStatusUpdatingDatabase);
            }
            else {
                str = ui.getString(Key.DownloadStatusDownloading);
            }

            if (currentPercentDone == null) {
                return str;
            }
            else {
                return ui.formatString(Key.DownloadStatusAddPercentDone, str, roundCurrent(currentPercentDone));
            }
        }
        case sDeleting:
            return ui.getString(Key.DownloadStatusDeleting);
        case sDeletingDuplicate:
            return ui.getString(Key.DownloadStatusDeletingDuplicate);
        case sDone:
            if (updatingDatabase) {
                return ui.getString(Key.DownloadStatusUpdatingDatabase);
            }
            else {
                return ui.getString(Key.DownloadStatusDone);
            }
        case sCancelling:
            return ui.getString(Key.DownloadStatusCancelling);
        case sCancelled:
            if (forDeviceStatus) {
                return ui.getString(Key.DownloadDeviceStatusCancelled);
            }
            return ui.getString(Key.DownloadStatusCancelled);
        // All four abandon and mothball states share one message built from abandonCause.
        case sAbandoned:
        case sAbandoning:
        case sMothballed:
        case sMothballing:
            if (forDeviceStatus) {
                return ui.getString(Key.DownloadDeviceStatusAbandoned);
            }
            return ui.formatString(Key.DownloadStatusAbandoned, abandonCauseString(ui));

        case sDeletedDuplicate:
            return ui.getString(Key.DownloadStatusDeletedDuplicate);
        default:
            // An unhandled state yields marked text rather than an exception.
            return "!Unexpected state " + state;
        }
    }

    private String abandonCauseString(Accessor ui) {
        switch (abandonCause) {
        case Old:
            return ui.getString(Key.DownloadAbandonCauseOld);
        case NoDiskSpace:
            return ui.getString(Key.DownloadAbandonCauseNoDiskSpace);
        case ConnectionFailed:
            return ui.getString(Key.DownloadAbandonCauseConnectionFailed);
        case ConnectionTerminated:
            return ui.getString(Key.DownloadAbandonCauseConnectionTerminated);
        case FileSpaceError:
            return ui.getString(Key.DownloadAbandonFileSpaceError);
        case FileTooLarge:
            return ui.getString(Key.DownloadAbandonFileTooLarge);
        case Cancelling:
            return ui.getString(Key.DownloadAbandonCancelling);
        // Some causes share a message: Deferred with RestartVolatile, and Error with OthersFailed.
        case Deferred:
        case RestartVolatile:
            return ui.getString(Key.DownloadAbandonDeferred);
        case Error:
        case OthersFailed:
            return ui.getString(Key.DownloadAbandonCauseError);
        default:
            return "!Unexpected cause " + abandonCause;
        }
    }

    /**
     * Embeds the device-level state string into a line led by the total percent. Paused takes
     * precedence, then queued, then whether a current percent exists. Only the last form adds the
     * file's rounded current percent, for example total 63 and current 47 show 63 and 40.
     */
    public String deviceStatusString(Accessor ui) {
        String stateString = stateString(ui, true);
        int roundedTotalPercent = roundTotal(totalPercentDone);

        if (state == DownloadState.sPaused) {
            return ui.formatString(Key.DeviceStatusDownloadingPaused, roundedTotalPercent, stateString);
        }
        else if (queued) {
            return ui.formatString(Key.DeviceStatusDownloadingFileQueued, roundedTotalPercent, stateString,
                    remoteFilename);
        }
        else if (currentPercentDone == null) {
            return ui.formatString(Key.DeviceStatusDownloadingFileStarting, roundedTotalPercent, stateString,
                    remoteFilename);
        }
        else {
            return ui.formatString(Key.DeviceStatusDownloadingFile, roundedTotalPercent, stateString, remoteFilename,
                    roundCurrent(currentPercentDone));
        }
    }

    /**
     * Every non-terminal state and sDone map to Downloading; any other terminal state maps to
     * Error.
     */
    public SimpleWebStatus getSimpleWebStatus() {
        if (!state.isTerminal()) {
            return SimpleWebStatus.Downloading;
        }
        else if (state == DownloadState.sDone) {
            return SimpleWebStatus.Downloading;
        }
        else {
            return SimpleWebStatus.Error;
        }
    }

    /**
     * Rounds the current percent done.
     */
    private Integer roundCurrent(Integer n) {
        return round(n, CURRENT_PERCENT_ROUND);
    }

    /**
     * Rounds the total percent done.
     */
    private Integer roundTotal(Integer n) {
        return round(n, TOTAL_PERCENT_ROUND);
    }

    /**
     * Integer division truncates before multiplying back, so with r = 10, 47 becomes 40 and 100
     * stays 100; null stays null.
     */
    private Integer round(Integer n, int r) {
        if (n == null) {
            return null;
        }
        else {
            return n / r * r;
        }
    }

    /**
     * True when s is null or any displayed field differs. Percentages are compared after rounding,
     * so a current percent moving from 41 to 48 needs no update while 49 to 50 does.
     */
    public boolean updateRequired(DownloadStatus s) {
        return s == null || s.state != state ||

        !ObjectUtil.areEqual(s.remoteFilename, remoteFilename) ||

        s.queued != queued ||

        !ObjectUtil.areEqual(roundCurrent(s.currentPercentDone), roundCurrent(currentPercentDone)) ||

        s.analysing != analysing ||

        s.updatingDatabase != updatingDatabase ||

        s.abandonCause != abandonCause ||

        !ObjectUtil.areEqual(roundTotal(s.totalPercentDone), roundTotal(totalPercentDone));
    }

    /**
     * Null-tolerant wrapper that returns null for a null status instead of throwing.
     */
    public static String toString(DownloadStatus status, Accessor ui) {
        if (status == null) {
            return null;
        }
        return status.toString(ui);
    }

    public Integer getTotalPercentDone() {
        return totalPercentDone;
    }

}
