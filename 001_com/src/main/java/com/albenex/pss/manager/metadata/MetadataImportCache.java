/*
 * Holds the lookup state for one import. It keeps public maps from metadata objects back to model
 * entities, which callers fill and read, and a cache of remote warnings per site account. It also
 * counts errors reported during the import while keeping only the first one. HashMap lookups here
 * rely on the metadata classes' equals and hashCode.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.logic.vds.VdsExportPostProcessingException;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DockController;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.monitor.RemoteWarning;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.util.Log;

import java.util.HashMap;
import java.util.List;

public class MetadataImportCache {
	private static final Log LOG = Log.makeLog();
	public final HashMap<DeviceMetadata, Device> deviceMap = new HashMap<>();
	public final HashMap<DockControllerMetadata, DockController> dockControllerMap = new HashMap<>();
	public final HashMap<BasestationMetadata, Basestation> basestationMap = new HashMap<>();
	public final HashMap<DeviceOperatorMetadata, PssUserOrGroup> deviceOperatorMap = new HashMap<>();
	public final HashMap<CustomFieldMetadata, CustomField> customFieldMap = new HashMap<>();
	public final HashMap<AuditUserMetadata, AuditUser> auditUserMap = new HashMap<>();
	public final HashMap<AuditLocationMetadata, AuditLocation> auditLocationMap = new HashMap<>();
    public final HashMap<VdsSiteAccount, List<RemoteWarning>> warningCache = new HashMap<>();
	private VdsExportPostProcessingException firstError;
	private int errorCount;

	public MetadataImportCache() {
	}

	/**
	 * The first error is stored and logged with its exception; the 2nd to 10th are logged at info
	 * level by message only, and later ones just increase the count. Example: 12 errors give one
	 * error log, nine info logs and a count of 12.
	 */
	public void addError(VdsExportPostProcessingException e) {
		if (errorCount == 0) {
			firstError = e;
			LOG.error(e, "Import error");
		} else if (errorCount < 10) {
			LOG.info("Import error: %s", e.getMessage());
		}
		errorCount++;
	}
	
	public int getErrorCount() {
		return errorCount;
	}
	
	/**
	 * Returns null until addError has been called at least once.
	 */
	public VdsExportPostProcessingException getFirstError() {
		return firstError;
	}
}
