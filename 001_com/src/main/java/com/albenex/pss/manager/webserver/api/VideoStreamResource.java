/*
 * Plays one fixed video stream by delegating to another PlayableResource. It overrides the stream
 * index on each playback request and checks snapshot permission as extended.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.VideoFile;

public class VideoStreamResource extends PlayableResource {

    private final PlayableResource uneditedResource;
    private final int videoStreamIndex;

    public VideoStreamResource(PlayableResource uneditedResource, int videoStreamIndex) {
        super(uneditedResource.getResourceContext());
        this.uneditedResource = uneditedResource;
        this.videoStreamIndex = videoStreamIndex;
    }

    @Override
    protected PlaybackClipInfo getPlaybackClipInfo(PlayAction action,
                                                   boolean unredact,
                                                   Integer audioStreamIndex,
                                                   Integer videoStreamIndex) {
        // The videoStreamIndex argument is ignored, and the index fixed at construction is used
        // instead.
        return uneditedResource.getPlaybackClipInfo(action, unredact, audioStreamIndex, this.videoStreamIndex);
    }

    @Override
    protected boolean checkSnapshotPermission(VideoFile vf, double offset, boolean extended, boolean unredacted) {
        // extended is passed as true whatever the caller asked for.
        return uneditedResource.checkSnapshotPermission(vf, offset, true, unredacted);
    }
}
