/*
 * Whether a device can stream and is streaming now, with a reason string and the time of that
 * status.
 */
package com.albenex.pss.manager.logic.ccaware.model.event;

import java.util.Date;

public class AwareDeviceLiveStreamingStatusAdto {
    public boolean isCapable;
    public boolean isActive;
    public String reason;
    public Date time;
}
