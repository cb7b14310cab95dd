/*
 * Builds a one-line summary from the controller's live values and writes it to the audit log as a
 * system DEVICE_INFO event for the saved record. When the device reports a battery id, it also
 * records a battery status event if that id maps to a bad battery code.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.BatteryStatusEvent;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceSelfDiagnosedErrors;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.AdditionalFirmwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceSelfDiagnosedErrorAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.FipsStatusAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.util.List;
import java.util.stream.Collectors;

class DeviceControllerPersisterDeviceLogging {

	/**
	 * Each optional part is appended as ", name=value" and skipped when absent. For example,
	 * hardware revision 3, firmware 1.2 and no other data give "Device info: hwRev=3,
	 * firmware=1.2". The battery check runs before the audit entry is logged.
	 */
	static void doLogForDeviceInfo(Device dbDevice, Device deviceToPersist, DeviceController deviceController) {
		StringBuilder sb = new StringBuilder();
		sb.append("Device info: ");
		sb.append("hwRev=").append(deviceController.getHardwareRevision());

		appendHwIds(deviceController.getHwIds(), sb);
		appendFirmwareVersion(deviceController.getDisplayVersion(), sb);
		appendFirmwares(deviceController.getAdditionalFirmware(), sb);
		appendStorage(deviceController.getStorageDescription(), sb);
		appendSelfDiagnosedErrors(deviceToPersist.getSelfDiagnosedErrors(), sb);

		if (StringUtil.isNotEmpty(deviceController.getBatteryId())) {
			writeEventIfBadBatteryCodeForThisDevice(dbDevice, deviceController);
		}

		addFips(deviceController, sb);

		deviceController.getLogic().log(AuditLog.deviceEvent(AuditEntry.EventType.DEVICE_INFO, AuditSession.SYSTEM, dbDevice, null, sb.toString(), deviceController.getAuditLocation()));
	}

	private static void appendHwIds(String hwIds, StringBuilder sb) {
		if (hwIds != null) sb.append(", hwIds=").append(hwIds);
	}

	private static void appendFirmwareVersion(String firmwareVersion, StringBuilder sb) {
		if (firmwareVersion != null) sb.append(", firmware=").append(firmwareVersion);
	}

	/**
	 * Each extra firmware uses its type as the key, so type X at version 4.0 adds ", X=4.0".
	 */
	private static void appendFirmwares(List<AdditionalFirmwareAdto> addfws, StringBuilder sb) {
		if (addfws != null) {
			for (AdditionalFirmwareAdto afw : addfws) {
				sb.append(", ").append(afw.type).append("=").append(afw.version);
			}
		}
	}

	private static void appendStorage(String storage, StringBuilder sb) {
		if (storage != null) sb.append(", storage=").append(storage);
	}

	/**
	 * Nothing is added when the error list is null or empty; otherwise the error keys are
	 * comma-joined, as in ", faults=A,B".
	 */
	private static void appendSelfDiagnosedErrors(DeviceSelfDiagnosedErrors errs, StringBuilder sb) {
		if (errs != null && errs.errors != null && !errs.errors.isEmpty()) {
			sb.append(", faults=").append(errs.errors.stream().map(DeviceSelfDiagnosedErrorAdto::getErrorKey).collect(Collectors.joining(",")));
		}
	}

	/**
	 * Added only when the FIPS feature is available and the external agent controller has reported
	 * a status.
	 */
	private static void addFips(DeviceController deviceController, StringBuilder sb) {
		if (PssOptionalFeature.hasFips()) {
			var eaController = deviceController.getExternalAgentController();
			if (eaController != null && eaController.getFipsStatus() != null) {
				sb.append(", fipsStatus=").append(getFipsStatusString(eaController.getFipsStatus()));
			}
		}
	}

	/**
	 * Capability is checked first, so the enabled flag matters only on capable devices.
	 */
	private static String getFipsStatusString(FipsStatusAdto fipsStatus) {
		if (!fipsStatus.isFipsCapable()) {
			return "Not supported";
		} else {
			return fipsStatus.enabled ? "Enabled" : "Not enabled";
		}
	}

	/**
	 * mapIdToCode yields a code only for ids it recognises. Otherwise nothing is saved, though the
	 * context is still committed.
	 */
	private static void writeEventIfBadBatteryCodeForThisDevice(Device dbDevice, DeviceController deviceController) {
		try (PssHibernateThreadContext ctxt = deviceController.getLogic().getContext()) {
			BatteryStatusEvent.BadBatteryId.mapIdToCode(deviceController.getBatteryId())
			.ifPresent(badStatus -> ctxt.db.batteryStatusEvent.save(new BatteryStatusEvent(dbDevice, DateUtil.getNow(), badStatus)));
			ctxt.commit();
		}
	}
}
