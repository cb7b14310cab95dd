/*
 * Declares no members, so implementing it adds no required methods.
 */
package com.albenex.pss.manager.logic.ccvault.service;

public interface AuditService {
}
