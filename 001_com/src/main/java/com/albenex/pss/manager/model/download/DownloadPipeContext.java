/*
 * Lets pipe code resume, pause or stop a download, passing a description or a cause.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.download.DownloadStatus;

public interface DownloadPipeContext
{
   void resume(String what);
   void pause(DownloadStatus.PauseCause why);
   void stop(DownloadStatus.AbandonCause why);
}
