/*
 * Holds a duration, a manifest period and a kind tag (passthrough, video-only passthrough, missing
 * or blank) for one span of a passthrough presentation.
 */
package com.albenex.pss.mediaserver.video.dash;

import com.albenex.pss.util.dash.DashManifest;

public class PassthroughPeriod {

    public static enum PassthroughPeriodType {
        PASSTHROUGH, //
        PASSTHROUGH_VIDEO_ONLY, //
        MISSING, //
        BLANK;
    }

    public double duration;
    public PassthroughPeriodType type;
    public DashManifest.Period period;

    public PassthroughPeriod(double duration, DashManifest.Period period, PassthroughPeriodType type) {
        this.duration = duration;
        this.period = period;
        this.type = type;
    }


}
