package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import java.util.List;

/**
 * Feed subscription that tells the client once that a video matching the filter (a recording
 * and index, available only) can be played: at once if one already is, else when an update
 * makes one so.
 */
class VideoAvailableSubscription extends FeedLogicSubscription implements PssServerListener.VideoListener {

	private final VideoFileFilter filter;
	private boolean checked;
	private boolean available;
	private boolean reported;

	public VideoAvailableSubscription(FeedController feed, VideoFileFilter filter) {
		super(feed);
		this.filter = filter;
	}

	@Override
	public FeedEventAdto createEvent() {
		synchronized (this) {
			if (reported) {
				return null;
			}
			if (!available && !checked) {
				// The first event looks in the database; later ones wait for updates.
				checked = true;
				try (PssHibernateThreadContext ctxt = feed.logic().getReadOnlyContext()) {
					List<VideoFile> found = VideoFilesResource.findVideos(ctxt, filter, VideoFileSortOrder.STARTTIME_ASC, 1, 0,
							feed.logic().settingsLogic().getSettings().getDeletionPolicy());
					available = !found.isEmpty();
				}
			}
			if (!available) {
				return null;
			}
			reported = true;
			return new FeedEventAdto.VideoAvailable();
		}
	}

	@Override
	public void videoFileUpdated(VideoFile vf) {
		synchronized (this) {
			if (reported || available || !filter.matches(vf)) {
				return;
			}
			available = true;
		}
		triggerEvent();
	}

	@Override
	public void videoFileDeleted(VideoFile vf) {
	}

	@Override
	public void videoFilePlaybackEnabled(VideoFile vf, PssVisit s) {
		videoFileUpdated(vf);
	}
}
