/*
 * Loops over recorded footage for a demo output. It finds the newest available, local,
 * non-restricted, non-pre-recording video for the given device and operator, plays it through a
 * switch stream, then shows an inter-video blue screen for 20 seconds before searching again. Each
 * step schedules the next on the stream manager's executor, starting one second after
 * construction. stop sets a flag that the scheduled steps check under the same lock, so after stop
 * no further step runs and the switch source is cleared.
 */
package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.mediaserver.VideoSourceBuilder;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class DemoReplayAvStreamController {

	private static final Log LOG = Log.makeLog();

	private LiveStreamManager streamManager;

	private SecurableAvStreamSwitch switchStream;

	private VideoFileFilter filter;

	private String name;

	/**
	 * Set by stop and never cleared, so a stopped controller does not restart.
	 */
	private boolean stop;

	public DemoReplayAvStreamController(LiveStreamManager streamManager, String name, DeviceController device,
			PssUserOrGroup operator) {
		this.streamManager = streamManager;
		this.switchStream = new SecurableAvStreamSwitch(streamManager, name, device, operator == null ? null : operator.getId());
		this.name = name;
		filter = new VideoFileFilter();
		if (device != null) {
			filter.devices = CollectionUtil.<Device>list(device.getDevice());
		}
		if (operator != null) {
			filter.operators = CollectionUtil.<PssUserOrGroup>list(operator);
		}
		filter.availableOnly = true;
		filter.includeRemote = false;
		filter.includePreRecordings = false;
		filter.includeRestricted = false;

		streamManager.getExecutor().schedule(this::playVideoNow, 1, TimeUnit.SECONDS);
	}

	/**
	 * Compares the filter's device and operator lists with one-element lists built from the
	 * arguments.
	 */
	public boolean matches(Device device, PssUserOrGroup operator) {
		return ObjectUtil.areEqual(filter.devices, CollectionUtil.singletonListOrNull(device))
			&& ObjectUtil.areEqual(filter.operators, CollectionUtil.singletonListOrNull(operator));
	}

	synchronized void stop() {
		LOG.info("%s: stop", name);
		stop = true;
		switchStream.setSource(null);
	}

	synchronized void playVideoNow() {
		if (stop) {
			return;
		}
		LOG.info("%s: playVideoNow", name);
		try {
			VideoFile vf;
			try (PssHibernateThreadContext ctxt = streamManager.getLogic().getReadOnlyContext()) {
				// Page 0 of size 1 with newest-start-time order fetches only the most recent
				// matching video.
				PagedSearchSpec spec = new PagedSearchSpec(0, 1);
				List<VideoFile> videos = ctxt.db.videoFiles.find(filter, VideoFileSortOrder.STARTTIME_DESC, spec).getResults();
				// With no video, shows a notice, then after 5 seconds the inter-video screen,
				// which retries 20 seconds later.
				if (videos.isEmpty()) {
					LOG.info("%s: no video available", name);
					switchStream.setSource(streamManager.getBlueScreen(UiBundle.Key.StreamNoVideoAvailable));
					streamManager.getExecutor().schedule(this::showInterVideoBlueScreen, 5, TimeUnit.SECONDS);
					return;
				}
				vf = videos.get(0);
			}
			createStreamForVideo(vf);
		} catch (Throwable t) {
			LOG.error(t, "%s: Error playing video", name);
		}
	}

	private void createStreamForVideo(VideoFile vf) {
		// Duration divided by 90, plus one second: for a duration of 900000, the wait is 1000 +
		// 10000 = 11000 ms before the inter-video screen.
		long delayMs = 1000 + vf.getDuration() / 90;

		streamManager.getLogic().auditLogic().logAudit(
				AuditEntryBuilder.createWithoutSession().withAffectedVideo(vf),
				AuditTemplateType.FOOTAGE_PLAY_VIDEO_DEMO_RTSP);
		try {
			VideoSourceBuilder videoSourceBuilder = new VideoSourceBuilder(vf, VideoSourceBuilder.unsafeLogicAccess(streamManager.getLogic()), null);
			switchStream.setSource(new PlayVideoAvStream(streamManager.getExecutor(), streamManager.getCodecManager(), "video-" + name,
				videoSourceBuilder));
		} catch (Exception e) {
			LOG.error(e, "Error creating stream for video %s", vf.getName());
			// this should be caught by try/catch at caller
			throw new Error(e);
		}
		// Only reached once the source is set; a failure above throws before the next step is
		// scheduled.
		streamManager.getExecutor().schedule(this::showInterVideoBlueScreen, delayMs, TimeUnit.MILLISECONDS);
	}

	/**
	 * Shares the lock with stop, so it cannot set a blue screen after stop has cleared the source.
	 */
	private synchronized void showInterVideoBlueScreen() {
		if (stop) {
			return;
		}
		switchStream.setSource(streamManager.getBlueScreen(UiBundle.Key.StreamInterVideoDelay));
		streamManager.getExecutor().schedule(this::playVideoNow, 20, TimeUnit.SECONDS);
	}

	public SecurableAvStreamSwitch getStream() {
		return switchStream;
	}

}
