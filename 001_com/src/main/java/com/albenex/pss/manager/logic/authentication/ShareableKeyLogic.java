/*
 * Manages shareable keys by reading them through short read-only contexts and writing them in
 * outer contexts that are committed before any notification goes out. A fingerprint-to-key cache
 * is updated after each committed write. Adding or deleting a key logs an audit event, commits,
 * updates the cache and then fires a configuration change with shareableKeysUpdated set. The
 * default shareable key is held in settings and is changed while the settings update lock is held.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.KeyConstraintViolationException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.exception.ConstraintViolationException;

public class ShareableKeyLogic extends BaseLogic {
	private final static Log	LOG						= Log.makeLog();

	/**
	 * Caches lookups by fingerprint, including misses. A null database result is stored too, so
	 * later calls for that fingerprint return null without a query until a write puts that
	 * fingerprint. Every access synchronizes on the map itself.
	 */
	private HashMap<String, Key>	keyFingerprintToKey		= new HashMap<>();
	
	public ShareableKeyLogic(Logic logic, PssServerListenerSet listeners) {
		super(logic, listeners);
	}
	
	public List<Key> getShareableKeys(boolean sort) {
		return getShareableKeysByDescription(sort, null);
	}

	public List<Key> getShareableKeysByDescription(boolean sort, String description) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			return ctxt.db.keys.findAllShareableByDescription(sort, description);
		}
	}

	public Key getDefaultShareableKey() {
		return logic.getSettings().get().getDefaultShareableKey();
	}
	
	public void setDefaultShareableKey(Key key, AuditSession auditSession) {
		try (SettingsController.SettingsUpdateLock lockedSettings = logic.getSettings().lockForUpdate()) {
			if(key!=null) {
				// Reloads the key in a read-only context so the settings hold the database's
				// instance rather than the caller's object. A null key skips the lookup and clears
				// the default.
				try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
					key = ctxt.db.keys.get(key);
				}
			}
			Settings settings = lockedSettings.getNew();
			settings.setDefaultShareableKey(key);
			// Runs inside the try block, so the new settings are applied while the update lock is
			// still held.
			logic.settingsLogic().updateSettings(lockedSettings, auditSession);
		}
	}
	
	public Key getShareableKey(String fingerprint) {
		// The check, query and store all run under the map lock, so concurrent calls for one
		// fingerprint cause a single query, but queries for different fingerprints wait on each
		// other.
		synchronized (keyFingerprintToKey) {
			if(keyFingerprintToKey.containsKey(fingerprint)) {
				return keyFingerprintToKey.get(fingerprint);
			}
			Key key;
			try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
				key = ctxt.db.keys.findShareable(fingerprint);
			}
			keyFingerprintToKey.put(fingerprint, key);
			return key;
		}
	}

	public Key addKey(Key key, AuditSession auditSession) {
		try (PssHibernateThreadContext ctxt = getOuterContext(false)) {
			log(AuditLog.event(auditSession, AuditEntry.EventType.DEVICE_KEY_IMPORT, "AddKey: " + key.getFingerprint()));
			ctxt.db.keys.save(key);
			try {
				ctxt.commit();
				
				// The cache is touched only after a successful commit, so a failed insert leaves
				// no entry.
				synchronized (keyFingerprintToKey) {
					keyFingerprintToKey.put(key.getFingerprint(), key);
				}
			} catch (ConstraintViolationException e) {
				String constraintName = ExceptionUtil.getConstraintName(e);
				
				if (constraintName == null) {
					throw new KeyConstraintViolationException("Key: Constraint Violation Exception");
				}
				
				if (constraintName.contains("fingerprint")) { // TODO remove column name hardcoding
					throw new KeyConstraintViolationException("There is already a key with the same fingerprint");
				}
				
				if (constraintName.contains("description")) { // TODO remove column name hardcoding
					throw new KeyConstraintViolationException("There is already a key with that description");
				}
			}
		}
		
		ConfigChangeInfo changes = new ConfigChangeInfo();
		changes.shareableKeysUpdated = true;
		listeners.fireConfigurationChanged(changes);
		
		// If the current default is the built-in demonstration key, the newly added key becomes
		// the default; otherwise the existing default is kept.
		if(builtInKeyIsDefault()) {
			setDefaultShareableKey(key, auditSession);
		}
		
		return key;
	}

	private boolean builtInKeyIsDefault() {
		return getDefaultShareableKey()!=null && getDefaultShareableKey().isDemonstrationKey(getInitSettings());
	}

	public void updateShareableKeyDescription(Key key, String description) throws InvalidKeyException, IOException {
		try (PssHibernateThreadContext ctxt = getOuterContext(false)) {
			// Looks the key up again by fingerprint in this context. If no shareable key has that
			// fingerprint, nothing is changed, but the context is still committed.
			key = ctxt.db.keys.findShareable(key.getFingerprint());
			if (key != null) {
				key.update(description, null);
				synchronized (keyFingerprintToKey) {
					keyFingerprintToKey.put(key.getFingerprint(), key);
				}
			}
			ctxt.commit();
		}
	}

	public void deleteShareableKey(Key key, AuditSession auditSession) {
		try (PssHibernateThreadContext ctxt = getOuterContext(false)) {
			log(AuditLog.event(auditSession, AuditEntry.EventType.DEVICE_KEY_DELETE, "DeleteKey: " + key.getFingerprint()));
			ctxt.db.keys.delete(key);
			ctxt.commit();
			// Removing the entry after the commit means the next getShareableKey for this
			// fingerprint queries the database again.
			synchronized(keyFingerprintToKey) {
				keyFingerprintToKey.remove(key.getFingerprint());
			}
		}
		
		ConfigChangeInfo changes = new ConfigChangeInfo();
		changes.shareableKeysUpdated = true;
		listeners.fireConfigurationChanged(changes);
		// Device logic runs as a long task after listeners are notified, using the key object the
		// caller passed in.
		logic.addLongTask(() -> logic.deviceLogic().shareableKeyDeleted(key));
	}

	public Key findShareableByFingerPrint(String fingerprint) {
		Key key;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			key = ctxt.db.keys.findShareable(fingerprint);
		}
		return key;
	}

	public List<Key> findAllShareable(boolean sort, boolean useOuterContext) {
		LinkedList<Key> result = new LinkedList<Key>();
		// Copies the rows into a new list before the context closes. The outer context is
		// committed, while a read-only context is only closed.
		try (PssHibernateThreadContext ctxt = useOuterContext ? getOuterContext(true) : getReadOnlyContext()) {
			result.addAll(ctxt.db.keys.findAllShareable(sort));
			if(useOuterContext) {
				ctxt.commit();
			}
		}
		return result;
	}	
	
	/**
	 * Works in the caller's context and does not commit. The demonstration key is saved only if no
	 * shareable key with its fingerprint exists. Outside production mode, the first key from an
	 * unsorted query becomes the default on the current settings object.
	 */
	public void initialiseKeysInContext(boolean productionMode, PssHibernateThreadContext context) {
		Key key = Key.demo(getInitSettings());
		if(context.db.keys.findShareable(key.getFingerprint())==null) {
			LOG.info("Adding new built-in key \"" + key.getDescription() + "\".");
			context.db.keys.save(key);
		}
		if (!productionMode) {
			context.db.keys.findAllShareable(false).stream().findFirst().ifPresent(getSettings().get()::setDefaultShareableKey);
		}
	}
}
