/*
 * Manages the stored APN list. It serves a priority-ordered list that is loaded lazily and cached
 * under a lock, looks APNs up, and creates, updates, deletes or bulk-imports them inside Hibernate
 * thread contexts. Each write registers apnsUpdated as a commit callback, so the cache is dropped
 * only once the transaction commits; listeners are also told, except after an import. Create and
 * update then write an audit entry whose template depends on which of user and password were
 * given, and delete logs an APN_DELETED event, all after the context has closed.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.metadata.ApnMetadata;
import com.albenex.pss.manager.model.Apn;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApnLogic {
	private final Logic logic;
	private final PssServerListenerSet listeners;
	/**
	 * Guards cachedApns; null means the list must be reloaded on the next getPrioritisedList call.
	 */
	private final Object cacheLock = new Object();
	private List<Apn> cachedApns;
	
	public ApnLogic(Logic logic, PssServerListenerSet listeners) {
		this.logic = logic;
		this.listeners = listeners;
	}
	
	/**
	 * Loads the list once from the database and hands the same list instance to every caller until
	 * apnsUpdated clears it.
	 */
	public List<Apn> getPrioritisedList() {
		synchronized(cacheLock) {
			if (cachedApns == null) {
				try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
					cachedApns = ctxt.db.apns.findAllByPriority();
				}
			}
			return cachedApns;
		}
	}
	
	public Apn findByMccAndMnc(String mcc, String mnc) {
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			return ctxt.db.apns.findByMccAndMnc(mcc, mnc);
		}
	}
	
	public Apn findById(long id) {
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			return ctxt.db.apns.findById(id);
		}		
	}
	
	/**
	 * MCC and MNC are trimmed before saving, and the new APN takes the next priority slot while
	 * staying ahead of any fallback APN.
	 */
	public void create(String mcc, String mnc, String apnString, String user, String password, AuditSession auditSession) {
		Apn apn = new Apn(mcc.trim(), mnc.trim(), apnString, user, password);
		
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
			int priority;
			
			// The fallback APN (empty MCC and MNC) is kept last in priority order
			Apn apnFallback = ctxt.db.apns.findByMccAndMnc("", "");
			if (apnFallback != null) {
				// Both counts are read before the save, so with three stored APNs including the
				// fallback, the new APN gets priority 2 and the fallback moves to 3.
				priority = ctxt.db.apns.count() - 1;
				apnFallback.setPriority(ctxt.db.apns.count());
			} else {
				priority = ctxt.db.apns.count();
			}
			
			apn.setPriority(priority);
			ctxt.db.apns.save(apn);
			
			ctxt.onCommit(() -> apnsUpdated(true));
			ctxt.commit();
		}

		// The arguments are copied into an ArrayList because apnChangeAudit appends the user name,
		// and a list from Arrays.asList cannot grow.
		apnChangeAudit(user, password,
					   new ArrayList<Object>(Arrays.asList(apn.getMobileCountryCode(), apn.getMobileNetworkCode(), apn.getApn())),
					   AuditTemplateType.APN_CREATED_USER_PASSWORD,
					   AuditTemplateType.APN_CREATED_USER,
					   AuditTemplateType.APN_CREATED_PASSWORD,
					   AuditTemplateType.APN_CREATED,
					   auditSession);
	}
	
	/**
	 * Returns null without auditing when no APN has the id; a null password leaves the stored
	 * password unchanged.
	 */
	public Apn update(long id, String mcc, String mnc, String apnString, String user, String password, AuditSession auditSession) {
		String oldMcc = null;
		String oldMnc = null;
		Apn apn;
		
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
			apn = ctxt.db.apns.findById(id);
			if (apn != null) {
				oldMcc = apn.getMobileCountryCode();
				oldMnc = apn.getMobileNetworkCode();
				apn.setMobileCountryCode(mcc);
				apn.setMobileNetworkCode(mnc);
				apn.setApn(apnString);
				apn.setUserName(user);
				if (password != null) {
					apn.setPassword(password);
				}
				
				ctxt.onCommit(() -> apnsUpdated(true));
			}
			
			ctxt.commit();
		}
		
		if (apn != null) {
			assert oldMcc != null && oldMnc != null;
			
			apnChangeAudit(user, password,
						   new ArrayList<Object>(Arrays.asList(apn.getMobileCountryCode(), apn.getMobileNetworkCode(), apn.getApn())),
						   AuditTemplateType.APN_UPDATED_USER_PASSWORD,
						   AuditTemplateType.APN_UPDATED_USER,
						   AuditTemplateType.APN_UPDATED_PASSWORD,
						   AuditTemplateType.APN_UPDATED,
						   auditSession);
		}
		
		return apn;
	}
	/**
	 * Picks one of four templates from StringUtil's emptiness checks on userValue and
	 * passwordValue, and appends the user name only when it is not empty; the password value is
	 * never added. For example, user "op" with an empty password selects the user template with
	 * arguments mcc, mnc, apn, "op".
	 */
	private void apnChangeAudit(String userValue,
			                 String passwordValue,
			                 List<Object> objectsToAudit,
					         AuditTemplateType userPassword,
					         AuditTemplateType user,
					         AuditTemplateType password,
					         AuditTemplateType simple,
					         AuditSession auditSession) {
		
		AuditTemplateType auditType;
		if (StringUtil.isNotEmpty(userValue) && StringUtil.isNotEmpty(passwordValue)) {
			auditType = userPassword;
			objectsToAudit.add(userValue);
		} else if (StringUtil.isNotEmpty(userValue) && StringUtil.isEmpty(passwordValue)) {
			auditType = user;
			objectsToAudit.add(userValue);
		} else if (StringUtil.isEmpty(userValue) && StringUtil.isNotEmpty(passwordValue)) {
			auditType = password;
		} else {
			auditType = simple;
		}
		
		logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), auditType, objectsToAudit.toArray());
	}
	
	/**
	 * Deletes through deleteAndAdjustPriority and returns NOT_FOUND, logging nothing, when the id
	 * is unknown; the commit runs in both cases.
	 */
	public ApnDeleteResult delete(long id, AuditSession auditSession) {
		String mcc = null;
		String mnc = null;
		ApnDeleteResult result = ApnDeleteResult.NOT_FOUND;
		
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
			Apn apn = ctxt.db.apns.findById(id);
			if (apn != null) {
				result = ApnDeleteResult.SUCCESS;
				
				mcc = apn.getMobileCountryCode();
				mnc = apn.getMobileNetworkCode();
				ctxt.db.apns.deleteAndAdjustPriority(apn);
				
				ctxt.onCommit(() -> apnsUpdated(true));
			}
			
			ctxt.commit();
		}
		
		if (result == ApnDeleteResult.SUCCESS) {
			assert mcc != null && mnc != null;
			
			logic.log(AuditLog.event(auditSession, AuditEntry.EventType.APN_DELETED,
					String.format("Deleted APN mcc: %s, mnc: %s", mcc, mnc)));
		}
		
		return result;
	}
	
	public enum ApnDeleteResult {
		SUCCESS,
		NOT_FOUND
	}
	
	/**
	 * Runs as a commit callback; clearing the cache forces the next read to reload priorities, and
	 * fireChanges decides whether listeners get an apnsUpdated configuration change.
	 */
	private void apnsUpdated(boolean fireChanges) {
		synchronized(cacheLock) {
			cachedApns = null;
		}
		
		if (fireChanges) {
			ConfigChangeInfo changes = new ConfigChangeInfo();
			changes.apnsUpdated = true;
			listeners.fireConfigurationChanged(changes);
		}
	}
	
	/**
	 * Replaces every stored APN with the incoming list, using each entry's list position as its
	 * priority, and does not notify listeners.
	 */
	public void importApnMetadata(List<ApnMetadata> incomingApns) {
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			ctxt.db.apns.deleteAll();
			
			for (int i = 0; i < incomingApns.size(); i++) {
				ApnMetadata metadata = incomingApns.get(i);
				Apn apn = new Apn(metadata.getMcc(), metadata.getMnc(), metadata.getApn(), metadata.getUser(), metadata.getPassword());
				apn.setPriority(i);
				ctxt.db.apns.save(apn);
			}
			
			ctxt.onCommit(() -> apnsUpdated(false));
			ctxt.commit();
		}
	}
}
