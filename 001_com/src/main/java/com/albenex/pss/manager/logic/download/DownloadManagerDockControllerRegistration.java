package com.albenex.pss.manager.logic.download;

/**
 * A DC's handle on the download manager, used to push its rate limit and config changes.
 */
public interface DownloadManagerDockControllerRegistration {

	/** Set the bandwidth limit known to this DC.  This will be used to throttle the rate of downloads. */
	void setRateLimit(long bitsps);

	/** Called when the DockControllerController configuration has changed.
	 *  For example if the DC has been added to a New group, or the priority has been changed. */
	void configChanged();

}
