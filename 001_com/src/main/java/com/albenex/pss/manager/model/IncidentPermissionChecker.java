/*
 * Declares permission checks for deleting, cloning and editing clips, with separate switches for
 * each area, and for adding a video file or a child incident; every check returns nothing.
 */
package com.albenex.pss.manager.model;

public interface IncidentPermissionChecker {
   public void checkCanDeleteClip();
   public void checkCanCloneClip();
   public void checkCanEditClip(boolean checkSensors, boolean checkVideo, boolean checkDownload, boolean checkUpload,
                                boolean checkPush, boolean checkPull, boolean checkEvent);
   public void checkCanAddVideoFile(VideoFile v);
   public void checkCanAddChildIncident(Incident i);
}
