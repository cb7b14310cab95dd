package com.albenex.pss.manager.logic.device.download;

/* Represents the state of a file download entry. */
enum DownloadFileState
{
	/** Newly created, not yet processed */
	NEW, 
    /** The file is awaiting download */
    AWAITING_DOWNLOAD, 
    /** The file is presently in the download queue */
    DOWNLOAD_IN_QUEUE, 
    /** The file is in the download queue with an upload pending */
    DOWNLOAD_IN_QUEUE_PENDING_UPLOAD,
    /** The file is in the download queue but is to be ignored */
    DOWNLOAD_IN_QUEUE_IGNORING,
    /** The file is in the download queue and is to be deleted afterwards */
    DOWNLOAD_IN_QUEUE_DELETE,
    /** The file is in the download queue and its download is to be restarted */
    DOWNLOAD_IN_QUEUE_RESTART,
    /** Files downloaded but awaiting deletion */
    AWAITING_DELETION,
    /** Deletion is in progress */
    DELETING,
    /** The file has been downloaded */
    DOWNLOADED,
    /** The file download was abandoned */
    ABANDONED,
    /** The file is not downloaded */
    IGNORED;
}
