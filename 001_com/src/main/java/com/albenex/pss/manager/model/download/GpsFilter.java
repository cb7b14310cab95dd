/*
 * Decides from a fix's device time and system time whether to keep it.
 */
package com.albenex.pss.manager.model.download;

import java.util.Date;

public interface GpsFilter
{
   public boolean keepPoint(Date deviceTime, Date sysTime);
}
