package com.albenex.pss.manager.model;

/**
 * Whether the actions of an audit user are written to the audit log. The built-in
 * AuditUser.SYSTEM_USER_NO_AUDIT carries NO_AUDIT_UPDATE, for changes (such as replicated
 * settings) that must not leave audit records.
 */
public enum AuditStatus {
	/**
	 * Every change the user makes is written to the audit log.
	 */
	FULL_AUDIT,
	NO_AUDIT_UPDATE
}
