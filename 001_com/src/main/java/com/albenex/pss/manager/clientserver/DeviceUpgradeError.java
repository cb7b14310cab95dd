/*
 * Lists device upgrade failure reasons, each tied to a UiBundle message key. The key supplies
 * localized text through toString(ui). It is also handed to DeviceUpgradeException, so a thrown
 * error carries both the enum constant and its message key.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.util.StringUtil;

public enum DeviceUpgradeError {

	BuiltInImageUnavailable(Key.DeviceUpgradeFailedBuiltInImageUnavailable),
	DeviceNotReady(Key.DeviceUpgradeFailedDeviceNotReady),
	BadImageLocal(Key.DeviceUpgradeFailedBadImageLocal),
	DowngradeUnsupported(Key.DeviceUpgradeFailedDowngradeUnsupported),
	BadImageRemote(Key.DeviceUpgradeFailedBadImageRemote),
	DeviceTooOld(Key.DeviceUpgradeFailedDeviceTooOld),
	DeviceIOError(Key.DeviceUpgradeFailedIOError),
	BootFailed(Key.DeviceUpgradeFailedBoot),
	DeviceUnsupported(Key.DeviceUpgradeFailedDeviceUnsupported),
	DeviceIncompatibleImage(Key.DeviceUpgradeFailedDeviceIncompatibleImage),
	DeviceDowngradeNotAllowed(Key.DeviceUpgradeFailedDeviceDowngradeNotAllowed),
	DeviceUpgradeNotAllowed(Key.DeviceUpgradeFailedDeviceUpgradeNotAllowed),
	;

	private final Key messageKey;

	DeviceUpgradeError(Key messageKey) {
		this.messageKey = messageKey;
	}

	public static class DeviceUpgradeException extends UiBundle.Exception {
		private static final long serialVersionUID = -1485955527941500700L;
		public final DeviceUpgradeError error;

		public DeviceUpgradeException(DeviceUpgradeError error) {
			// The technical message uses the constant name, e.g. "Device upgrade error:
			// BootFailed". messageKey is readable here because the nested class shares the enum's
			// private members.
			super("Device upgrade error: "+error.toString(), error.messageKey);
			this.error = error;
		}
	}

	public String toString(UiBundle.Accessor ui, String deviceId) {
		// Puts the device-specific heading from DeviceUpgradeFailedMessage, a newline and the
		// reason text together, then passes the result through StringUtil.html with 70.
		return StringUtil.html(ui.formatString(Key.DeviceUpgradeFailedMessage, deviceId)+"\n"+toString(ui), 70);
	}

	public String toString(UiBundle.Accessor ui) {
		return ui.getString(messageKey);
	}
}
