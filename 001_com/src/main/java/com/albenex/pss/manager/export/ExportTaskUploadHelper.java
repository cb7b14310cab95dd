/*
 * Callbacks an export task uses to save a job for upload, hold back or flush Cvm notifications,
 * and report lasting upload failures.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.export.UploadException;

public interface ExportTaskUploadHelper {
    void saveJobReadyForUpload();

    void flushCvmNotifications();

    void suppressCvmNotifications();

    void handleNonTransientUploadException(UploadException e);
}
