/*
 * A playable endpoint for one preparation of a video file. It holds the parent VideoFileResource
 * and a preparation index, and forwards clip lookup and snapshot permission checks to that parent.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.VideoFile;

public class VideoFilePreparationResource extends PlayableResource {
  private VideoFileResource videoFile;
  private Integer preparationIndex;

  public VideoFilePreparationResource(PssResourceContext ctxt, VideoFileResource videoFile, Integer preparationIndex) {
    super(ctxt);
    this.videoFile = videoFile;
    this.preparationIndex = preparationIndex;
  }

  @Override
  protected PlayableResource.PlaybackClipInfo getPlaybackClipInfo(PlayableResource.PlayAction action,
      boolean unredact, Integer audioStreamIndex, Integer videoStreamIndex) {
    // Adds the stored preparationIndex, so the parent resolves the clip of that preparation rather
    // than the base file.
    return videoFile.getPlaybackClipInfo(action, preparationIndex, unredact, audioStreamIndex,
        videoStreamIndex);
  }

  @Override
  protected boolean checkSnapshotPermission(VideoFile vf, double offset, boolean extended, boolean unredacted) {
    return videoFile.checkSnapshotPermission(vf, offset, extended, unredacted);
  }
}
