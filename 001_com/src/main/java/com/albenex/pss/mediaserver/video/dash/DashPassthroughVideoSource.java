/*
 * Describes a DASH source that serves segment streams and also hands back a rewritten manifest
 * through an asynchronous receiver callback.
 */
package com.albenex.pss.mediaserver.video.dash;

import com.albenex.pss.util.dash.DashManifest;

public interface DashPassthroughVideoSource extends DashSegmentStreamProvider {

    public interface ManifestReceiver {
        public void gotManifest(DashManifest.MediaPresentationDescription rewrittenManifest, String exception);
    }

    public void readRewrittenManifest(ManifestReceiver receiver);


}
