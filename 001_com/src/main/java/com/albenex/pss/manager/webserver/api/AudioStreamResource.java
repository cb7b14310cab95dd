/*
 * Wraps another playable resource and pins playback to one audio stream, delegating clip lookup
 * and snapshot checks to the wrapped resource.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.VideoFile;

public class AudioStreamResource extends PlayableResource {
    private final PlayableResource uneditedResource;
    private final int audioStreamIndex;

    public AudioStreamResource(PlayableResource uneditedResource, int audioStreamIndex) {
        super(uneditedResource.getResourceContext());
        this.uneditedResource = uneditedResource;
        this.audioStreamIndex = audioStreamIndex;
    }

    @Override
    protected PlaybackClipInfo getPlaybackClipInfo(PlayAction action, boolean unredact, Integer audioStreamIndex,
                    Integer videoStreamIndex) {
        // The audioStreamIndex argument is ignored in favor of the index fixed at construction.
        return uneditedResource.getPlaybackClipInfo(action, unredact, this.audioStreamIndex, videoStreamIndex);
    }

    @Override
    protected boolean checkSnapshotPermission(VideoFile vf, double offset, boolean extended, boolean unredacted) {
        // The caller's extended flag is replaced with true for this check.
        return uneditedResource.checkSnapshotPermission(vf, offset, true, unredacted);
    }
}
