/*
 * Wraps another PlayableResource and runs on its resource context, so clip lookups and snapshot
 * permission checks always go to the wrapped resource with unredacted set to true. Audit
 * preparation is passed through unchanged.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.model.VideoFile;

public class UnredactedPlayableResource extends PlayableResource {

    private PlayableResource redactedResource;

    public UnredactedPlayableResource(PlayableResource redactedResource) {
        super(redactedResource.getResourceContext());
        this.redactedResource = redactedResource;
    }

    @Override
    protected PlaybackClipInfo getPlaybackClipInfo(PlayAction action, boolean unredact, Integer audioStreamIndex, Integer videoStreamIndex) {
        // The caller's unredact argument is ignored and true is always passed on.
        return redactedResource.getPlaybackClipInfo(action, true, audioStreamIndex, videoStreamIndex);
    }

    @Override
    protected boolean checkSnapshotPermission(VideoFile vf, double offset, boolean extended, boolean unredacted) {
        // As with clip info, the unredacted flag is forced to true whatever the caller passed.
        return redactedResource.checkSnapshotPermission(vf, offset, extended, true);
    }

    @Override
    protected void prepareAuditBuilder(AuditEntryBuilder builder) {
        // Delegates to the redacted resource, passing on the given builder
        redactedResource.prepareAuditBuilder(builder);
    }

}
