/*
 * Holds a channel name and the errors of its primary and live streams, converting each
 * AvStreamError into an IvrStreamError and keeping null when a stream has no error. equals and
 * hashCode cover all three fields, so two states for one channel with equal errors are equal.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.webserver.rtsp.AvStreamError;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

public class IvrChannelState {
    public String channelName;
    public IvrStreamError primaryStreamError;
    public IvrStreamError liveStreamError;

    public IvrChannelState(String channelName, AvStreamError primaryError, AvStreamError liveError) {
        this.channelName = channelName;
        // The null checks matter because IvrStreamError reads its argument without checking it.
        primaryStreamError = primaryError != null ? new IvrStreamError(primaryError) : null;
        liveStreamError = liveError != null ? new IvrStreamError(liveError) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IvrChannelState that = (IvrChannelState) o;

        return StringUtil.areEqual(channelName, that.channelName) &&
                ObjectUtil.areEqual(primaryStreamError, that.primaryStreamError) &&
                ObjectUtil.areEqual(liveStreamError, that.liveStreamError);
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(channelName, primaryStreamError, liveStreamError);
    }
}
