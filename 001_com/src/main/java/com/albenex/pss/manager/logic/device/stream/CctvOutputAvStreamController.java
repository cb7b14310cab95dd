/*
 * Drives one numbered RTSP output. updateConfig reads the current settings, picks a stream for
 * that output (blue screen, demo replay, device, operator or TVM panel) and sets it as the source
 * of a switch that getStream exposes. A listener on the switch tracks whether real,
 * non-blue-screen video is flowing and reports each change, with the output's index and
 * identifier, through the stream manager. A demo replay controller is created for demo outputs,
 * reused while its device and operator stay the same, and stopped once the output no longer uses
 * it.
 */
package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.AvStreamSwitchListener;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.StringUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CctvOutputAvStreamController {

	private LiveStreamManager streamManager;

	private SecurableAvStreamSwitch switchStream;

	/**
	 * Output N uses settings list element N-1.
	 */
	private int oneBasedIndex;

	/**
	 * True while the switch's target is a non-blue-screen stream; cleared when the identifier
	 * changes so the next stream is reported again.
	 */
	private AtomicBoolean streaming = new AtomicBoolean();

	private String identifier;

	private DemoReplayAvStreamController demoController;

	public CctvOutputAvStreamController(LiveStreamManager streamManager, int oneBasedIndex) {
		this.streamManager = streamManager;
		switchStream = new SecurableAvStreamSwitch(streamManager, "output " + oneBasedIndex, null, null);
		switchStream.addTargetListener(new MyTargetListener());
		this.oneBasedIndex = oneBasedIndex;
	}

	public void updateConfig() {
		Logic logic = streamManager.getLogic();
		boolean enabled = logic.getSettings().isRtspServerEnabledAndLicensed();
		// Example: with a demo output count of 2, outputs 1 and 2 play demo replays whenever they
		// have any assignment, since this check comes before the device, operator and panel cases.
		boolean isDemoOutput = oneBasedIndex <= logic.getInitSettings().getRtspDemoOutputCount();
		List<RtspOutput> outputs = logic.getSettings().getRtspOutputs();
		// Stays "unknown" for blue screens and demo outputs.
		String newIdentifier = "unknown";
		boolean demoInUse = false;

		AvStream newStream;
		if (!enabled || outputs == null || oneBasedIndex < 1 || oneBasedIndex > outputs.size()) {
			// output is disabled, or doesn't exist
			newStream = streamManager.getBlueScreen(UiBundle.Key.StreamInvalidChannel);
		} else {
			RtspOutput output = outputs.get(oneBasedIndex - 1);
			if (output == null) {
				// output is unassigned
				newStream = streamManager.getBlueScreen(UiBundle.Key.StreamUnassignedChannel);
			} else {
				if (isDemoOutput) {
					newStream = createDemoStream(output);
					demoInUse = true;
				} else if (output.isDeviceOutput()) {
					newIdentifier = output.getDevice().getDisplayId();
					newStream = streamManager.getDeviceStream(output.getDevice().getLongId(), null, null);
				} else if (output.isOperatorOutput()) {
					newIdentifier = output.getOperator().getUsername();
					newStream = streamManager.getOperatorStream(output.getOperator().getId(), null, null);
				} else if (output.isTvmPanelOutput()) {
					Integer panelId  = output.getTvmPanelIndex();
					newIdentifier = String.valueOf(panelId);
					newStream = streamManager.getTvmPanelOutputStream(panelId, null, null);
				} else {
					newStream = streamManager.getBlueScreen(UiBundle.Key.StreamUnassignedChannel);
				}
			}
		}

		if (!StringUtil.areEqual(identifier, newIdentifier)) {
			// identifier has changed, so reset streaming flag before we change our output stream
			// so that we get notified even though we're going from on stream to another. (If we were switching
			// from a blue screen to another stream we'd get no notification).
			streaming.set(false);

			identifier = newIdentifier;
		}
		switchStream.setSource(newStream);
		// The old demo is stopped only after the new source is set, so this switch never points at
		// a stopped demo stream.
		if (!demoInUse && demoController != null) {
			demoController.stop();
			demoController = null;
		}
	}

	private AvStream createDemoStream(RtspOutput output) {
		Device device = output.isDeviceOutput() ? output.getDevice() : null;
		PssUserOrGroup operator = output.isOperatorOutput() ? output.getOperator() : null;
		// Reusing a demo for the same device and operator keeps a config update from restarting
		// its playback.
		if (demoController != null && demoController.matches(device, operator)) {
			return demoController.getStream();
		}
		if (demoController != null) {
			demoController.stop();
		}
		demoController = null;

		// If no device is set, dc is null and the demo's filter has no device restriction.
		DeviceController dc = device != null ? streamManager.getLogic().deviceLogic().findDeviceController(device.getLongId()) : null;
		demoController = new DemoReplayAvStreamController(streamManager, "demo-" + oneBasedIndex, dc, operator);
		return demoController.getStream();
	}

	public SecurableAvStreamSwitch getStream() {
		return switchStream;
	}

	public boolean isStreaming() {
		return streaming.get();
	}

	private class MyTargetListener implements AvStreamSwitchListener {

		@Override
		public void targetStreamChanged(AvStream targetStream) {
			boolean isStreaming = targetStream != null && !LiveStreamManager.isBlueScreen(targetStream);
			// compareAndSet(!x, x) succeeds only when the flag actually flips, so successive
			// targets of the same kind fire no event.
			if (streaming.compareAndSet(!isStreaming, isStreaming)) {
				streamManager.fireCctvStreamingStateChanged(oneBasedIndex, identifier, isStreaming);
			}
		}

	}

}
