/*
 * Copies an AvStreamError into a plain value: channel name, RTSP error state, numeric status code
 * and reason. equals and hashCode use all four fields.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.webserver.rtsp.AvStreamError;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

public class IvrStreamError {

    public String channelName;
    public AvStreamError.RtspState errorState;
    public Integer status;
    public String reason;

    /**
     * The argument must not be null, since its getters are called straight away.
     */
    public IvrStreamError(AvStreamError rtspConnectionState) {
        this.channelName = rtspConnectionState.getChannelName();
        this.errorState = rtspConnectionState.getRtspErrorState();
        // Keeps a missing status as null and otherwise stores only its numeric code.
        if (rtspConnectionState.getStatus() == null) {
            this.status = null;
        } else {
            this.status = rtspConnectionState.getStatus().code();
        }
        this.reason = rtspConnectionState.getReason();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IvrStreamError that = (IvrStreamError) o;

        return StringUtil.areEqual(channelName, that.channelName) &&
                ObjectUtil.areEqual(errorState, that.errorState) &&
                ObjectUtil.areEqual(status, that.status) &&
                StringUtil.areEqual(reason, that.reason);
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(channelName, errorState, status, reason);
    }
}
