/*
 * Plays an edited clip by taking the playback info of the unedited resource and overriding its
 * time window and file list. When both times are null, no extension is applied. Otherwise the clip
 * mode is set, even if only one of the two times is given. The parent incident id is kept only for
 * COMPUTER_ANALYSIS_FETCH, and every result requires add-to-clip permission.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.VideoFile;

import java.util.Date;
import java.util.List;

public class EditedClipResource extends PlayableResource {

    private PlayableResource uneditedResource;
    private Date startTime;
    private Date endTime;
    private List<Long> fileIds;

    public EditedClipResource(PlayableResource uneditedResource, Date startTime, Date endTime, List<Long> fileIds) {
        super(uneditedResource.getResourceContext());
        this.uneditedResource = uneditedResource;
        this.startTime = startTime;
        this.endTime = endTime;
        this.fileIds = fileIds;
    }

    @Override
    protected PlaybackClipInfo getPlaybackClipInfo(PlayAction action, boolean unredact, Integer audioStreamIndex, Integer videoStreamIndex) {
        PlaybackClipInfo ci = uneditedResource.getPlaybackClipInfo(action, unredact, audioStreamIndex, videoStreamIndex);
        if(startTime == null && endTime == null) {
            ci.extendMode = ExtendMode.NONE;
        } else {
            ci.newStartTime = startTime;
            ci.newEndTime = endTime;
            ci.newFileIds = fileIds;
            ci.extendMode = ExtendMode.CLIP;
        }
        switch (action) {
            case COMPUTER_ANALYSIS_FETCH:
                // Keep parent incident Id for this case
                break;
            default:
                // Clear parent incident id
                ci.parentIncidentId = null;
                break;
        }

        ci.requireAddToClipPermission = true;

        return ci;
    }

    /**
     * Delegates to the unedited resource, so an edited clip follows that resource's
     * extended-snapshot rules; the offset and the unredacted flag pass through unchanged.
     */
    @Override
    protected boolean checkSnapshotPermission(VideoFile vf, double offset, boolean extended, boolean unredacted) {
        // Permission is always checked as for an extended snapshot
        return uneditedResource.checkSnapshotPermission(vf, offset, true, unredacted);
    }

}
