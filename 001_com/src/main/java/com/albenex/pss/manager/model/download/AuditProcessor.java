/*
 * Collects device audit events in memory and writes them to the log in batches through the shared
 * logic object. The constructor resolves the device's assigned operator once, and every entry
 * reuses that user and one session. An entry added past the limit triggers a flush, and callers
 * must call flush themselves to write any remainder.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AuditProcessor {
	private final Logic logic;
	private final Device device;
	private final AuditSession session;
	private final AuditUser user;
	private final List<AuditEntry> entries = new ArrayList<AuditEntry>();
	
	private static final int	MAX_MEM_AUDIT_ENTRIES = 110;
	 
	public AuditProcessor( final Logic logic, final Device device ) {
		this.logic		= logic;
		this.device		= device;
		// With no assigned operator the user is null, and the session and every entry are built
		// with that null user.
		user 			= (device.getAssignedOperator() != null) ? logic.getAuditEntryUser(device.getAssignedOperator(), null) : null;
		session			= new AuditSession(user, null);
	}
	/**
	 * Clears the buffer only after the logic call returns, so if that call throws, the entries
	 * stay buffered for the next flush.
	 */
	public void flush() {
		logic.logMultipleFromDeviceIgnoringDuplicates(entries);
		entries.clear();
	}
	
	List<AuditEntry> getEntries() {
		return entries;
	}
		
	public void addAuditEntry( final Date time, final AuditEntry.EventType type, final String message ) {
		entries.add(AuditLog.deviceEvent(time, type, session, device, user, message, null));
		// The check is strictly greater, so the flush happens when the 111th entry is added and
		// writes all 111.
		if (entries.size() > MAX_MEM_AUDIT_ENTRIES) {
			flush();
		}
	}
}
