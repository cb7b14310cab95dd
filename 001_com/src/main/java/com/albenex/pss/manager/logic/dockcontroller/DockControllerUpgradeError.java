/*
 * Maps each upgrade failure reason to a UI message key. It also provides an exception carrying the
 * reason, and two ways to render the reason as localized text.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.util.StringUtil;

public enum DockControllerUpgradeError {
	BuiltInImageUnavailable(UiBundle.Key.DeviceUpgradeFailedBuiltInImageUnavailable),
	BadImageLocal(UiBundle.Key.DeviceUpgradeFailedBadImageLocal),
	ImageAlreadyRunning(UiBundle.Key.DeviceUpgradeFailedImageAlreadyRunning),
	DeviceNotReady(UiBundle.Key.DeviceUpgradeFailedDeviceNotReady),
	DeviceIOError(UiBundle.Key.DeviceUpgradeFailedIOError),
	/** Another upgrade is already in progress */
	AnotherUpgradeInProgress(UiBundle.Key.DeviceUpgradeAlreadyInProgress);

	/**
	 * Keeps the enum value in error for callers to inspect, and hands its message key to
	 * UiBundle.Exception.
	 */
	public static class DockControllerUpgradeException extends UiBundle.Exception {
		private static final long serialVersionUID = -1485955527941500700L;
		public final DockControllerUpgradeError error;
		public DockControllerUpgradeException(DockControllerUpgradeError error) {
			super("DockController upgrade error: " + error.toString(), error.messageKey);
			this.error = error;
		}
	}
	
	private final UiBundle.Key messageKey;
	
	private DockControllerUpgradeError(UiBundle.Key messageKey) {
		this.messageKey = messageKey;
	}
	
	/**
	 * Formats the heading message with deviceId, appends this reason's text after a newline, and
	 * passes the joined text with 70 to StringUtil.html.
	 */
	public String toString(UiBundle.Accessor ui, String deviceId) {
		return StringUtil.html(ui.formatString(UiBundle.Key.DeviceUpgradeFailedMessage, deviceId)
				+"\n"+
				this.toString(ui), 70);
	}
	
	public String toString(UiBundle.Accessor ui) {
		return ui.getString(messageKey);
	}
}
