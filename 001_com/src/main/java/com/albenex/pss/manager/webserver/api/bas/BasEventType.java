/*
 * Maps numeric event ids, as sent in a BasEventAdto, to a log message template and the matching
 * audit EventType. Each constant holds a check that the event's comma-separated text carries the
 * right number of parameters for its template. valid() looks up the constant by id and runs that
 * check, and formMessage() fills the template from the same split text. Calling valid() first
 * ensures formMessage() gets enough parameters for every %s.
 */
package com.albenex.pss.manager.webserver.api.bas;

import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.webserver.api.dto.BasEventAdto;
import com.albenex.pss.util.StringUtil;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

public enum BasEventType {
	DEVICE_ASSIGN(0, "Device assigned", EventType.DEVICE_ASSIGN),
	DEVICE_ALLOCATE(1, "Device allocated", EventType.DEVICE_ALLOCATE), 
	DEVICE_DISCONNECT(2, "Device disconnected", EventType.DEVICE_DISCONNECT),
	DEVICE_RETURNED(3, "Device returned", EventType.DEVICE_RETURNED),
	DEVICE_RETURNED_NOT_TAKEN(4, "Device auto returned - not taken by operator", EventType.DEVICE_RETURNED),
	DEVICE_UNDOCK_UNASSIGNED(5, "Device undocked (unassigned)", EventType.DEVICE_UNDOCK_UNASSIGNED),
	DEVICE_UNDOCK_POOL(6, "Device undocked (pool)", EventType.DEVICE_UNDOCK_POOL),
	DEVICE_UNDOCK_ALLOCATED(7, "Device undocked (allocated)", EventType.DEVICE_UNDOCK_ALLOCATED),
	DEVICE_UNDOCK_MASS(8, "Device undocked (mass)", EventType.DEVICE_UNDOCK_MASS),
	DEVICE_UNDOCK_MANUAL(9, "Device undocked (manual)", EventType.DEVICE_UNDOCK_MANUAL),
	DEVICE_UNDOCK_PERMANENT(10, "Device undocked (permanent)", EventType.DEVICE_UNDOCK_PERMANENT),
	DEVICE_UNDOCK_UNASSIGNED_ALLOCATED(11, "Device undocked (unassigned, allocated)", EventType.DEVICE_UNDOCK_UNASSIGNED_ALLOCATED),
	/**
	 * Several constants share one audit type, for example both RETURNED variants map to
	 * DEVICE_RETURNED, so auditEventType cannot be used to find a constant.
	 */
	RFID_SCAN_FAILED_NO_USER(12, "Scan attempt failed for id %s: no user matches this id", EventType.RFID_SCAN_FAILED, x -> formMessageParams(x).length == 1),
	RFID_SCAN_FAILED_NO_DEVICES(13, "Scan attempt failed for id %s: no devices available", EventType.RFID_SCAN_FAILED, x -> formMessageParams(x).length == 1),
	TOUCH_ASSIGN_FAILED_NO_DEVICES_DOCKED(14, "No devices available.", EventType.TOUCH_ASSIGN_NO_SUITABLE_DEVICES),
	TOUCH_ASSIGN_FAILED_ALL_DEVICES_BUSY(15, "No devices available. Docked device summary: %s busy.", EventType.TOUCH_ASSIGN_NO_SUITABLE_DEVICES, x -> formMessageParams(x).length == 1),
	TOUCH_ASSIGN_FAILED_NO_SUITABLE_DEVICES_IN_DOCK_WITH_MIN_CHARGE(16, "No devices available. Docked device summary: %s busy, %s charging. Best device: %s charging (%s mins). Required charge: %s mins.", EventType.TOUCH_ASSIGN_NO_SUITABLE_DEVICES, x -> formMessageParams(x).length == 5),
	TOUCH_ASSIGN_FAILED_NO_SUITABLE_DEVICES_IN_DOCK_WITH_FULL_CHARGE(17, "No devices available. Docked device summary: %s busy, %s charging. Best device: %s charging (%s mins). Required charge: full.", EventType.TOUCH_ASSIGN_NO_SUITABLE_DEVICES, x -> formMessageParams(x).length == 4),
	DEVICE_DOCK(18, "Device docked.", EventType.DEVICE_DOCK);

	public final int id;
	public final EventType auditEventType;
	private final String auditLogText;
	/**
	 * Decides whether an event's text fits this constant's template; when it returns false,
	 * valid() rejects the event.
	 */
	private final Predicate<BasEventAdto> validationCheck;
	
	BasEventType(int id, String message, EventType equivalentAuditType) {
		this.id = id;
		this.auditEventType = equivalentAuditType;
		this.auditLogText = message;
		// Constants without placeholders require no text at all: null or empty text passes, and
		// anything else fails.
		this.validationCheck = x -> StringUtil.isEmpty(x.text);
	}

	BasEventType(int id, String message, EventType equivalentAuditType, Predicate<BasEventAdto> argsValidator) {
		this.id = id;
		this.auditEventType = equivalentAuditType;
		this.auditLogText = message;
		this.validationCheck = argsValidator;
	}
	
	/**
	 * The split parameters are passed as the format arguments. If there are fewer of them than %s
	 * markers, String.format throws MissingFormatArgumentException. Extra arguments are ignored.
	 */
	public final String formMessage(BasEventAdto eventAdto) {
		return String.format(this.auditLogText, formMessageParams(eventAdto));
	}

	/**
	 * Linear scan over all constants that returns the first match. Ids 0 to 18 are unique, so
	 * there is at most one match.
	 */
	public static Optional<BasEventType> forId(int id) {
		return Stream.of(values()).filter(type -> type.id == id).findFirst();
	}

	/**
	 * Null text is treated as empty. Note that "".split(",") yields one empty element, so a
	 * length-1 check also accepts empty text. Also "3,".split(",") yields ["3"] because trailing
	 * empty strings are dropped.
	 */
	private static Object[] formMessageParams(BasEventAdto x) {
		return Optional.ofNullable(x.text).orElse("").split(",");
	}

	/**
	 * Unknown ids are invalid. For id 16 with text "2,1,4,25,30", the split gives 5 parts and the
	 * check passes.
	 */
	public static boolean valid(BasEventAdto eventAdto) {
		Optional<BasEventType> mapped = forId(eventAdto.type);
		return mapped.isPresent() && mapped.get().validationCheck.test(eventAdto);
	}
}
