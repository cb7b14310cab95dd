/*
 * Decides when to send stream started and stream stopped notifications for a device by combining
 * streaming events with escalation events. When escalation is required and the device family
 * supports it, a stream that starts unescalated is held back by recording the device id in a
 * concurrent set. A later escalationStarted replays streamStarted for that device. Each
 * notification is also throttled against the last started or stopped send time kept in
 * StreamingState. escalationStopped on a live stream sends a stop and puts the device back into
 * the waiting set.
 */
package com.albenex.pss.manager.logic.notification;

import static com.albenex.pss.util.DateUtil.currentTimeMillis;

import com.albenex.pss.manager.clientserver.PssServerListener.DeviceEscalationListener;
import com.albenex.pss.manager.clientserver.PssServerListener.DeviceStreamingListener;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.streaming.StreamingState;
import com.albenex.pss.util.Log;

import java.util.Set;

import org.apache.mina.util.ConcurrentHashSet;

/**
 * Triggers notifications based on streaming started/stopped events and escalation.
 */
class DeviceStreamingAndEscalationListener implements DeviceStreamingListener, DeviceEscalationListener {

	private static final Log LOG = Log.makeLog();

	private final NotificationLogic notificationLogic;
	private final boolean requireEscalationToNotifyForSupportingDevices;
	/**
	 * Held in seconds; enoughTimeHasPassedToNotify converts it to milliseconds.
	 */
	private final long messageWaitTime;
	/**
	 * Device ids whose current stream start was suppressed for lack of escalation; shared by all
	 * four callbacks.
	 */
	private final Set<String> waitingForEscalation = new ConcurrentHashSet<>();

	public DeviceStreamingAndEscalationListener(NotificationLogic notificationLogic,
											    boolean requireEscalation,
												long messageWaitTimeSecs) {
		this.notificationLogic = notificationLogic;
		this.requireEscalationToNotifyForSupportingDevices = requireEscalation;
		this.messageWaitTime = messageWaitTimeSecs;
	}

	@Override
	public void streamStarted(DeviceController controller) {
		StreamingState state = notificationLogic.getLogic().streamingLogic().getStreamingState(controller);
		// Copies the streaming logic's state onto the controller so the escalation callbacks can
		// later read isStreaming.
		controller.setStreaming(state.streaming);
		if (noStartNotificationDueToUnmetEscalationRequirement(controller)) {
			LOG.info("Not notifying for non-escalated stream on %s", controller.getDid());
			// Recorded so escalationStarted can announce this stream later and streamStopped skips
			// a stop for a start that was never sent.
			waitingForEscalation.add(controller.getDid());
		} else {
			if (enoughTimeHasPassedToNotify(state)) {
				notificationLogic.sendDeviceStreamingNotification(controller);
			}
		}
	}

	@Override
	public void streamStopped(DeviceController controller) {
		StreamingState state = notificationLogic.getLogic().streamingLogic().getStreamingState(controller);
		controller.setStreaming(false);
		if (enoughTimeHasPassedToNotify(state)) {
			if (!notificationNeverMadeForStream(controller)) {
				notificationLogic.sendDeviceStreamingStoppedNotification(controller);
			}
		}
		// Cleared on every stop, whether or not a notice went out, so the next stream is judged
		// afresh.
		waitingForEscalation.remove(controller.getDid());
	}

	private boolean notificationNeverMadeForStream(DeviceController controller) {
		// True only when the start of this stream was held back and is still waiting for
		// escalation.
		return requireEscalationToNotifyForSupportingDevices &&
				supportsEscalation(controller) &&
				waitingForEscalation.contains(controller.getDid());
	}

	@Override
	public void escalationStarted(DeviceController controller) {
		LOG.info("%s escalated", controller.getDid());
		// A stream may already have started without notifying because the device was not yet escalated.
		// Now that it is escalated, notify the start of that stream.
		if (requireEscalationToNotifyForSupportingDevices && 
		    waitingForEscalation.contains(controller.getDid()) && 
		    controller.isStreaming()) {
			LOG.info("Notifying start of pre-existing stream due to escalation for %s",controller.getDisplayId());
			waitingForEscalation.remove(controller.getDid());
			// The id is removed before the replay; if the controller now reports escalated,
			// streamStarted passes the requirement and only the time throttle decides.
			streamStarted(controller);
		}
	}

	@Override
	public void escalationStopped(DeviceController controller) {
		LOG.info("%s cancelled escalation", controller.getDid());
		if (requireEscalationToNotifyForSupportingDevices) {
			// While still streaming, report the stream as stopped and wait for escalation again
			// before notifying its start.
			if (controller.isStreaming()) {
				LOG.info("Sending stream stopped notification as escalation removed");
				notificationLogic.sendDeviceStreamingStoppedNotification(controller);
				// Re-added so a later escalationStarted replays the start and a later
				// streamStopped sends no second stop.
				waitingForEscalation.add(controller.getDid());
			}
		}
	}

	public boolean enoughTimeHasPassedToNotify(StreamingState state) {
		// Example: wait 30 s and now 100000 ms gives 70000; a streaming state with
		// startedNotificationSent 65000 notifies, while 75000 is suppressed.
		final long nextMessageTime = currentTimeMillis() - (messageWaitTime*1000);
		return (state.streaming && state.startedNotificationSent < nextMessageTime) || 
			    (!state.streaming && state.stoppedNotificationSent < nextMessageTime);
	}

	private boolean noStartNotificationDueToUnmetEscalationRequirement(DeviceController controller) {
		return requireEscalationToNotifyForSupportingDevices && shouldWaitForEscalation(controller);
	}

	public static boolean shouldWaitForEscalation(DeviceController controller) {
		// True only for an unescalated device whose family supports escalation.
		return !controller.isEscalated() && supportsEscalation(controller);
	}

	private static boolean supportsEscalation(DeviceController controller) {
		return controller.getDevice().getDeviceType().getDeviceFamily().supportEscalation();
	}
}
