/*
 * Plain data holder for a device identifier with flags, notes and timestamps, with no behaviour of
 * its own.
 */
package com.albenex.pss.manager.logic.vds;

import java.util.Date;

public class VdsDockDeviceMetadata
{
    public String did;
    public boolean elsewhere;
    public Date forgetTime;
    public Date forceUnassignTime;
    public String notes;
    public Date notesChangedTime;
    public Boolean serviceRequired;
    public Date serviceRequiredStatusChangedTime;

}
