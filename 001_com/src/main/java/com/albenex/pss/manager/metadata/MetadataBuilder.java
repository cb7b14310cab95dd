/*
 * Converts model entities into metadata objects and caches them by entity id, so each entity is
 * converted once per builder and repeated references share one metadata instance. Every get method
 * returns null for null input; otherwise it looks the entity up by getId() and creates and stores
 * the metadata on a miss. Audit locations reuse the basestation cache for their basestation.
 * Translation lists are rebuilt on each call, and the generic local location is created once on
 * first request.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLogTranslation;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DockController;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MetadataBuilder {
	/**
	 * Each entity type has its own map, so equal ids from different types never collide.
	 */
	private HashMap<Long, DeviceMetadata> deviceMap = new HashMap<>();
	private HashMap<Long, DockControllerMetadata> dockControllerMap = new HashMap<>();
	private HashMap<Long, BasestationMetadata> basestationMap = new HashMap<>();
	private HashMap<Long, DeviceOperatorMetadata> deviceOperatorMap = new HashMap<>();
	private HashMap<Long, CustomFieldMetadata> customFieldMap = new HashMap<>();
	private HashMap<Long, AuditUserMetadata> auditUserMap = new HashMap<>();
	private HashMap<Long, AuditLocationMetadata> auditLocationMap = new HashMap<>();
	/**
	 * Created lazily by getGenericLocalAuditLocation and kept for the builder's lifetime; it is
	 * never placed in auditLocationMap.
	 */
	private AuditLocationMetadata genericLocalLocation;

   	/**
   	 * Matching is by id only: a second Device instance with the same id gets the metadata built
   	 * from the first instance, even if its fields differ.
   	 */
   	public DeviceMetadata getDeviceMetadata(Device device) {
   		if (device == null)
   			return null;
   			
   		DeviceMetadata result = deviceMap.get(device.getId());
   		if (result == null) {
   			result = new DeviceMetadata(device);
   			deviceMap.put(device.getId(), result);
   		}
   		return result;
   	}

   	public DockControllerMetadata getDockControllerMetadata(DockController dc) {
   		if (dc == null)
   			return null;
   			
   		DockControllerMetadata result = dockControllerMap.get(dc.getId());
   		if (result == null) {
   			// Assigns and stores in one expression, with the same effect as the two-step form in
   			// the other getters.
   			dockControllerMap.put(dc.getId(), result = new DockControllerMetadata(dc));
   		}
   		return result;
   	}

   	public BasestationMetadata getBasestationMetadata(Basestation basestation) {
   		if (basestation == null)
   			return null;
   			
   		BasestationMetadata result = basestationMap.get(basestation.getId());
   		if (result == null) {
   			result = new BasestationMetadata(basestation);
   			basestationMap.put(basestation.getId(), result);
   		}
   		return result;
   	}

	public DeviceOperatorMetadata getDeviceOperatorMetadata(PssUserOrGroup deviceOperator) {
   		if (deviceOperator == null)
   			return null;
   			
   		DeviceOperatorMetadata result = deviceOperatorMap.get(deviceOperator.getId());
   		if (result == null) {
   			result = new DeviceOperatorMetadata(deviceOperator);
   			deviceOperatorMap.put(deviceOperator.getId(), result);
   		}
   		return result;
   	}

	public CustomFieldMetadata getCustomFieldMetadata(CustomField customField) {
   		if (customField == null)
   			return null;
   			
   		CustomFieldMetadata result = customFieldMap.get(customField.getId());
   		if (result == null) {
   			result = new CustomFieldMetadata(customField);
   			customFieldMap.put(customField.getId(), result);
   		}
   		return result;
   	}
	
	public AuditUserMetadata getAuditUserMetadata(AuditUser user) {
		if (user == null)
			return null;
			
		AuditUserMetadata result = auditUserMap.get(user.getId());
		if (result == null) {
			result = new AuditUserMetadata(user);
			auditUserMap.put(user.getId(), result);
		}
		return result;
	}

	public AuditLocationMetadata getAuditLocationMetadata(AuditLocation location) {
		if (location == null)
			return null;
			
		AuditLocationMetadata result = auditLocationMap.get(location.getId());
		if (result == null) {
			// The basestation metadata comes from the shared cache, so a location and a direct
			// lookup of the same basestation get the same object. A location with no basestation
			// gets null here.
			result = new AuditLocationMetadata(
				getBasestationMetadata(location.getBasestation()),
				location.getType(),
				location.getIdentifier(),
				location.getDisplayName());
			auditLocationMap.put(location.getId(), result);
		}
		return result;
	}
	
	/**
	 * Not cached: each call builds a new list of new entries. A null input list gives null and an
	 * empty list gives an empty list.
	 */
	public List<AuditLogTranslationMetadata> getAuditLogTranslationsMetadata(List<AuditLogTranslation> logTranslations) {
		if (logTranslations == null)
			return null;
		
		ArrayList<AuditLogTranslationMetadata> result = new ArrayList<>();
		for (AuditLogTranslation logTranslation : logTranslations) {
			result.add(new AuditLogTranslationMetadata(logTranslation));
		}
		return result;
	}
	
	/**
	 * Returns the same instance on every call to this builder.
	 */
	public AuditLocationMetadata getGenericLocalAuditLocation() {
		if (this.genericLocalLocation == null)
			this.genericLocalLocation = AuditLocationMetadata.createGenericLocalLocation();
		return this.genericLocalLocation;
	}
}
