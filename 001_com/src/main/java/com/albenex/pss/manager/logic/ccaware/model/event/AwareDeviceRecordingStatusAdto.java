/*
 * Whether recording is active, when that status applied, and a reason string.
 */
package com.albenex.pss.manager.logic.ccaware.model.event;

import java.util.Date;

public class AwareDeviceRecordingStatusAdto {
    public boolean isActive;
    public Date time;
    public String reason;

}
