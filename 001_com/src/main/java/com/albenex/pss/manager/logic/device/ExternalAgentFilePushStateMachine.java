/*
 * Tracks progress of videos pushed from a device and turns it into download percentages.
 * updateDeviceStatus takes the device's reported byte and video totals. videoStarted,
 * receivedBytes and videoCompleted advance the counters, and getDownloadStatus converts them into
 * current and overall percent. The synchronized methods share the instance lock, while
 * getVideoSize and getLastVideoName read fields without it.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.download.DownloadState;
import com.albenex.pss.util.Log;

public class ExternalAgentFilePushStateMachine {
   private static final Log LOG = Log.makeLog();
   private final ExternalAgentDeviceController controller;
   private long totalBytes;
   private long totalBytesReceived;
   private int totalVideos;
   private int totalVideosReceived;
   private long videoBytesReceived;
   private long videoSize;
   private String lastVideoName;
   private boolean receivedDeviceStatus;
   private DeviceStatus.Session errorState;
   /**
    * Limits overflow logging to one message per reset cycle, shared by both percentages.
    */
   private boolean loggedOverflow;

   public ExternalAgentFilePushStateMachine(ExternalAgentDeviceController controller) {
      this.controller = controller;
   }

   /**
    * Returns null when no videos are known or none has started. Values above 100 are clamped to
    * 99: 1200 of 1000 bytes gives 120, reported as 99.
    */
   synchronized DownloadStatus getDownloadStatus() {
      if (totalVideos == 0 || lastVideoName == null) {
         return null;
      }
      Integer totalPercent = getTotalPercent();
      if (totalPercent > 100) {
         if (!loggedOverflow) {
            LOG.info("[%s] video %s: Total percentage overflow: %s,tbr=%s,tb=%s,tvr=%s,tv=%s",
                  controller.getDid(), lastVideoName, totalPercent, totalBytesReceived, totalBytes, totalVideosReceived,
                  totalVideos);
            loggedOverflow = true;
         }
         totalPercent = 99;
      }
      Integer currentPercent = getCurrentPercent();
      if (currentPercent > 100) {
         if (!loggedOverflow) {
            LOG.info("[%s] video %s: Video percentage overflow: %s,vbr=%s,vs=%s,tvr=%s,tv=%s",
                  controller.getDid(), lastVideoName, currentPercent, videoBytesReceived, videoSize, totalVideosReceived,
                  totalVideos);
            loggedOverflow = true;
         }
         currentPercent = 99;
      }
      return new DownloadStatus(
            DownloadState.sDownloading, lastVideoName, false, currentPercent, false, false, null, null, totalPercent);
   }

   synchronized DeviceStatus.Session getErrorState() {
      return errorState;
   }

   /**
    * Truncates toward zero: 1 of 3 bytes gives 33; an unknown size of 0 gives 0.
    */
   private Integer getCurrentPercent() {
      if (videoSize == 0) {
         return 0;
      }
      else {
         return (int) ((double) videoBytesReceived / videoSize * 100.0);
      }
   }

   private Integer getTotalPercent() {
      if (totalBytes == 0) {
         return 0;
      }
      else {
         return (int) ((double) totalBytesReceived / totalBytes * 100.0);
      }
   }

   /**
    * Returns true when it accepted a change. A report of zero videos resets everything. Only the
    * first nonzero report after a reset is stored; later differing ones return false. With one
    * video, a smaller byte total than the current one is also refused, e.g. 500 after 800.
    */
   synchronized boolean updateDeviceStatus(long totalBytes, int totalVideos) {
      if (this.totalBytes != totalBytes || this.totalVideos != totalVideos) {
         if (totalVideos == 0) {
            // No files in device
            reset();
         }
         else {
            if (!receivedDeviceStatus) {
               // First time getting updated device status - trust this info
               receivedDeviceStatus = true;
            }
            else {
               // Prevent device file info from being jittery
               return false;
            }
            if (totalVideos == 1 && totalBytes < this.totalBytes) {
               return false;
            }
            this.totalBytes = totalBytes;
            this.totalVideos = totalVideos;
         }
         return true;
      }
      return false;
   }

   /**
    * Totals grow to fit an unexpected video: with 400 received of 900 and a new 700-byte video,
    * totalBytes becomes 1100. alreadyUploaded counts toward both current and total received, so a
    * resumed video does not start at 0%.
    */
   synchronized void videoStarted(String videoName, long videoSize, long alreadyUploaded) {
      lastVideoName = videoName;
      this.videoSize = videoSize;
      videoBytesReceived = alreadyUploaded;
      if (this.totalBytesReceived + videoSize > this.totalBytes) {
         // A new video has been added to the device.
         this.totalBytes = this.totalBytesReceived + videoSize;
      }
      this.totalBytesReceived += alreadyUploaded;
      if (this.totalVideosReceived + 1 > this.totalVideos) {
         // A new video has been added to the device.
         this.totalVideos = this.totalVideosReceived + 1;
      }
      this.errorState = null;
   }

   synchronized void receivedBytes(long bytes) {
      totalBytesReceived += bytes;
      videoBytesReceived += bytes;
      this.errorState = null;
   }

   /**
    * Completing the last expected video resets all counters, so getDownloadStatus returns null
    * afterwards.
    */
   synchronized void videoCompleted() {
      totalVideosReceived++;
      if (totalVideosReceived >= totalVideos) {
         reset();
      }
      this.errorState = null;
   }

   /**
    * The error stays until the next videoStarted, receivedBytes or videoCompleted call clears it.
    */
   synchronized void error(DeviceStatus.Session errorState) {
      this.errorState = errorState;
   }

   synchronized void reset() {
      totalBytes = 0;
      totalBytesReceived = 0;
      totalVideos = 0;
      totalVideosReceived = 0;
      videoBytesReceived = 0;
      videoSize = 0;
      lastVideoName = null;
      receivedDeviceStatus = false;
      errorState = null;
      loggedOverflow = false;
   }

   long getVideoSize() {
      return videoSize;
   }

   String getLastVideoName() {
      return lastVideoName;
   }
}
