/*
 * Callback that receives status updates, each paired with a fail warning, and a shutdown notice.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.model.monitor.VdsFailWarning;

public interface VdsListener
{
	void vdsStatusUpdated(VdsStatus status, VdsFailWarning warning);

	void vdsShutdown();
}
