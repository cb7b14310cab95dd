/*
 * Writes audit entries when a live view or two-way audio session starts, stops or fails on a
 * stream. Each public event method picks a LiveViewType. The static map turns that type into a
 * triple of templates, and the description field chooses which one is used. doAudit then asks the
 * subclass for the current stream. It logs only for a real live stream whose device and operator
 * both resolve; otherwise it warns or does nothing.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.stream.AvStreamWithDeviceAndOperator;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

public abstract class AbstractAvStreamAuditHandler {
	private final static Log LOG = Log.makeLog();

	protected final Logic logic;
	protected final AuditSession auditSession;
	protected final String description;

	/**
	 * The three template variants for one event: device is used when description is "Device", user
	 * when it is "User", and extra for any other description.
	 */
	protected record LiveViewAuditType(AuditTemplateType device, AuditTemplateType user, AuditTemplateType extra) {
	}

	protected enum LiveViewType {
		DEVICE_VIEW, GOLIVE_AUDIO_STARTED, GOLIVE_AUDIO_ENDED, GOLIVE_AUDIO_FAILED
	}

	/**
	 * Map.of builds an immutable map with an entry for each of the four LiveViewType values, so
	 * the lookup in logAuditBasedOnType always finds a triple.
	 */
	private static final Map<LiveViewType, LiveViewAuditType> liveViewAuditTypeMap = Map.of(
		LiveViewType.DEVICE_VIEW, new LiveViewAuditType(AuditTemplateType.DEVICE_VIEW_LIVE, AuditTemplateType.DEVICE_VIEW_LIVE_USER, AuditTemplateType.DEVICE_VIEW_LIVE_EXTRA),
		LiveViewType.GOLIVE_AUDIO_STARTED, new LiveViewAuditType(AuditTemplateType.GOLIVE_AUDIO_STARTED_DEVICE, AuditTemplateType.GOLIVE_AUDIO_STARTED_USER, AuditTemplateType.GOLIVE_AUDIO_STARTED_EXTRA),
		LiveViewType.GOLIVE_AUDIO_ENDED, new LiveViewAuditType(AuditTemplateType.GOLIVE_AUDIO_ENDED_DEVICE, AuditTemplateType.GOLIVE_AUDIO_ENDED_USER, AuditTemplateType.GOLIVE_AUDIO_ENDED_EXTRA),
		LiveViewType.GOLIVE_AUDIO_FAILED, new LiveViewAuditType(AuditTemplateType.GOLIVE_AUDIO_FAILED_DEVICE, AuditTemplateType.GOLIVE_AUDIO_FAILED_USER, AuditTemplateType.GOLIVE_AUDIO_FAILED_EXTRA)
	);


	protected AbstractAvStreamAuditHandler(Logic logic, AuditSession auditSession, String description) {
		this.logic = logic;
		this.auditSession = auditSession;
		this.description = description;
	}

	public void liveViewStarted() {
		logAuditBasedOnType(LiveViewType.DEVICE_VIEW, null);
	}

	public void twoWayAudioStarted() {
		logAuditBasedOnType(LiveViewType.GOLIVE_AUDIO_STARTED, null);
	}

	public void twoWayAudioStopped() {
		logAuditBasedOnType(LiveViewType.GOLIVE_AUDIO_ENDED, null);
	}

	public void twoWayAudioFailed(String reason) {
		logAuditBasedOnType(LiveViewType.GOLIVE_AUDIO_FAILED, reason);
	}

	private void logAuditBasedOnType(LiveViewType type, String reason) {
		LiveViewAuditType auditType = liveViewAuditTypeMap.get(type);
		// A null reason is filtered out, so "Device" with no reason passes an empty argument
		// array. The extra template also gets the description first: description "Entrance" with
		// reason "timeout" yields the arguments ["Entrance", "timeout"].
		if (StringUtil.areEqual(description, "Device")) {
			doAudit(auditType.device(), Stream.of(reason).filter(Objects::nonNull).toArray());
		} else if (StringUtil.areEqual(description, "User")) {
			doAudit(auditType.user(), Stream.of(reason).filter(Objects::nonNull).toArray());
		} else {
			doAudit(auditType.extra(), Stream.of(description, reason).filter(Objects::nonNull).toArray());			
		}	}

	/**
	 * Supplies the stream whose device and operator are audited; a null result makes doAudit warn
	 * and write nothing.
	 */
	protected abstract AvStream getStreamSource();

	protected void doAudit(AuditTemplateType auditTemplateType, Object... objects) {
		AvStream streamSrc = getStreamSource();
		if (streamSrc == null) {
			LOG.warn("Cannot log audit for %s, no stream source", auditTemplateType);
			return;
		}
		// Streams without a device and operator, or not reporting a real live stream, are skipped
		// without any log message.
		if (streamSrc instanceof AvStreamWithDeviceAndOperator doStream && doStream.isRealLiveStream()) {
			DeviceController device = doStream.getDevice();
			AuditUser auditOperator = logic.getAuditEntryUser(doStream.getOperator(), null);
			// If the device or the resolved audit user is missing, no entry is written and nothing
			// is logged.
			if (device != null && auditOperator != null) {
				logic.auditLogic().logAudit(
					AuditEntryBuilder.create(auditSession).withSafeAffectedDevice(device.getDevice()).withAffectedUserOrGroup(auditOperator)
					.withLocation(device.getAuditLocation()), auditTemplateType, objects);
			}
		}
	}
}
