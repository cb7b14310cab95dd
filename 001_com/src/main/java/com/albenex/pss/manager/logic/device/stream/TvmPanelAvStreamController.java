package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.tvm.TvmPanel;
import com.albenex.pss.manager.logic.tvm.TvmWall;

/**
 * Keeps one switch per panel. update only swaps its source, so holders of getStream keep the same
 * object across panel changes.
 */
public class TvmPanelAvStreamController {
	private LiveStreamManager streamManager;
	private int panelIndex;
	private SecurableAvStreamSwitch switchStream;
	
	/**
	 * Create an AvStream that mirrors the stream for anyone viewing a TVM panel.
	 * 
	 * @param streamManager The source of the stream
	 * @param tvmWall The TVM to watch
	 * @param panelIndex The panel index in the TVM
	 */
	public TvmPanelAvStreamController(LiveStreamManager streamManager, TvmWall tvmWall, int panelIndex) {
		this.streamManager = streamManager;
		this.panelIndex = panelIndex;
		// The switch is built before update so that a blue screen can be set even for a null wall
		// or an out-of-range index.
		switchStream = new SecurableAvStreamSwitch(streamManager, "output tvm panel" + panelIndex, null, null);
		
		// The index is one-based, as LiveStreamManager keys panel controllers. A null wall or an
		// index outside 1..panel count shows the invalid-panel blue screen.
		boolean validPanel = tvmWall != null && panelIndex > 0 && panelIndex <= tvmWall.getPanelCount();
		update(validPanel ? tvmWall.getPanel(panelIndex - 1) : null);
	}
	
	/**
	 * Update the stream that the TVM panel is displaying
	 * @param updatedPanel The panel's new state, or null if the panel is invalid
	 */
	public void update(TvmPanel updatedPanel) {
		if (updatedPanel == null) {
			// asumes tvm wall changed length and this panel doesnt exist any more
			blueScreen(UiBundle.Key.StreamTvmPanelInvalid);
		} else {
			String deviceId;
			// deviceId is assigned inside the condition. An empty panel, or one with no device id,
			// shows the empty-panel blue screen.
			if (updatedPanel.isEmpty() || (deviceId = updatedPanel.getDeviceId()) == null) {
				blueScreen(UiBundle.Key.StreamTvmPanelEmpty);
			} else {
				switchStream.setSource(streamManager.getDeviceStream(deviceId, null, null));
			}
		}
	}
	
	private void blueScreen(UiBundle.Key key) {
		switchStream.setSource(streamManager.getBlueScreen(key));
	}
	
	/**
	 * Gets the aumatically updating stream that mirrors the tvm panel
	 * @return the mirroring stream
	 */
	public SecurableAvStreamSwitch getStream() {
		return switchStream;
	}

	@Override
	public String toString() {
		return "tvm panel " + panelIndex;
	}
}
