/*
 * Feeds VDS connection status changes into a FeedController subscription. The constructor
 * registers with the VDS client and close unregisters. Each status callback stores the latest
 * status and warning and triggers the feed, and the next addToEventSet call turns that into one
 * event keyed by the subscription id.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.vds.VdsListener;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;
import com.albenex.pss.manager.webserver.api.dto.SiteConnectionStatusAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedSubscription;

public class SiteConnectionStatusSubscription implements FeedSubscription, VdsListener {

	private final FeedController feed;
	private final Logic logic;
	private int id;

	public SiteConnectionStatusSubscription(FeedController feed, Logic logic) {
		this.feed = feed;
		this.logic = logic;
		logic.getVdsClient().addVdsListener(this);
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Both methods that touch these fields synchronize on this object, so a callback never
	 * interleaves with building an event.
	 */
	private VdsStatus status;
	private VdsFailWarning failWarning;
	@Override
	public synchronized void addToEventSet(FeedEventSetAdto<FeedEventAdto> eventSet) {
		if (status != null) {
			SiteConnectionStatusAdto status = new SiteConnectionStatusAdto();
			status.status = this.status.toString();
			status.error = failWarning != null ? logic.getServerBundle().formatString(failWarning.getTitle()) : "";
			// Clearing status makes each update emit once; several updates before the next call
			// collapse into the latest one, while failWarning stays until it is replaced.
			this.status = null;
			eventSet.data.put(id, new FeedEventAdto.CvmConnectionStatus(status));
		}
	}

	@Override
	public void close() {
		logic.getVdsClient().removeVdsListener(this);
	}

	@Override
	public synchronized void vdsStatusUpdated(VdsStatus newStatus, VdsFailWarning failWarning) {
		status = newStatus;
		this.failWarning = failWarning;
		feed.triggerEvent();
	}

	@Override
	public void vdsShutdown() {

	}
}
