/*
 * Defines the contract for a serializable monitor warning: a fixed code and level, raise and
 * last-reported dates, a localisable title and description, suggestion lines, a log text and read,
 * resolved and markdown flags. Id, read state, last-reported date and markdown flag have setters,
 * while code, level, raise date and content are read-only through this interface, so only
 * implementations decide how those are set.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public interface Warning extends Serializable {

    /**
     * Declared from lowest to highest, so compareTo and ordinal rank LOW below NORMAL below HIGH.
     */
    public static enum WarningLevel {
        LOW, NORMAL, HIGH
    }

    /**
     * Each constant names one kind of warning; ordinal values follow declaration order, so
     * inserting a constant mid-list shifts the ordinals of every constant after it.
     */
    public static enum WarningCode {
        GENERAL,
        BACKUP_FAILED,
        DELETION_THREAD,
        DOWNLOAD_COMMS_WARNING,
        DOWNLOAD_SPACE,
        DOWNLOAD_ERROR,
        DOWNLOAD_UNVERIFIED_ERROR,
        EXPORT_FILE_NOT_FOUND,
        EXPORT_FILE_SPACE_BROKEN,
        EXPORT_FILESYSTEM_FULL,
        EXPORT_UPLOAD_FAIL,
        EXPORT_FAILED,
        EXPORT_ERROR,
        FILE_SCAN_FAILED,
        FILE_SPACE_ERROR,
        OPEN_ADMIN,
        SITE_CONGESTION,
        VDS_SITE_SECRET,
        WEBSERVER_FAIL,
        VDS_SITE_COMPATIBILITY,
        CVM_CONNECTION_FAIL,
        ONVIF_STARTUP_FAILED,
        NOTIFICATION_INIT_FAILED,
        NOTIFICATION_SERVER_ERROR,
        GRID_WORKER_FROZEN,
        TWO_FACTOR_AUTHENTICATION_GENERATION_FAIL,
        RTSP_SERVER_STARTUP_FAIL,
        TIME_SYNC_OFFSET,
        COMPUTER_ANALYSIS_FAIL,
        SYSTEM_HEALTH_CHECK,
        FILE_STORAGE_THRESHOLD_PASSED,
        COMPUTER_ANALYSIS_STARTUP_FAILED,
        ONVIF_BLOCKS_FULL_ERROR,
        ONVIF_AUTO_CHANNEL_STARTUP_FAILED,
        ASSET_IMPORT_FAIL,
        ASSET_IMPORT_AUTO_FILE_FAILURE,
        ASSET_IMPORT_FAILED_MAX_RETRIES,
        LICENCE_EXPIRED,
        CRYPTO_KEY_MISSING,
        CRYPTO_KEY_INVALID,
        BOUNDARY_SERVICE_FAILURE,
        CRS_SYSTEM_ERROR;
    }

    public long getId();

    public void setId(long id);

    public WarningCode getWarningCode();

    public WarningLevel getWarningLevel();

    public boolean isRead();

    public void setRead(boolean isRead);

    public Date getRaiseDate();

    /**
     * Unlike the raise date this one has a setter, so it can be updated after the warning was
     * raised while the raise date stays as the implementation set it.
     */
    public Date getLastReportedDate();

    public void setLastReportedDate(Date lastReportedDate);

    public UiBundle.MessageFormatArgs getTitle();

    public UiBundle.MessageFormatArgs getDescription();

    public List<String> getSuggestions();

    public String getLog();

    public boolean isNowResolved();

    public boolean isMarkdown();

    public void setIsMarkdown(boolean isMarkdown);
}
