/*
 * Turns a FileSpace entity into one public-field object for the web API. The entity's container,
 * its encryption key and the validation, usage and evacuation data supplied by the caller all go
 * into the same object. The constructor does all the work. It copies plain values, maps the key
 * type onto the local EncryptionType and picks a status detail message. It also derives a
 * FileSpaceState from the evacuate, active and read-only flags. equals and hashCode compare the
 * copied descriptive fields, and getFileSpaceDescription builds a display label from the container
 * and the path.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceEncryptionKey;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.validation.FileSpaceValidationResult;
import com.albenex.pss.util.ObjectUtil;

public class FileSpaceAdto {
	public static enum FileSpaceState
	{
		ONLINE,
		OBSOLETE,
		OFFLINE,
		EVACUATE
	}
	
	public static enum EvacuationState
	{
		RUNNING,
		COMPLETE,
		FAILED,
		DELETING
	}
	
	public static enum EncryptionType
	{
		AES
	}
	
	public Long id;
	public String path;
	public String name;
	public Filesystem.FileSpaceCategory category;
	public long maxBytes;
	public Long usedBytes;
	public String status;
	public String statusDetail;
	public Boolean isPreferred;
	public FileSpaceState state;
	
	public long containerId;
	public String containerName;
	public FileContainer.FileContainerType containerType;
	
	public EncryptionType encryptionType;
	public int encryptionKeyLen;
	
	public boolean isEmpty;
	public EvacuationState evacState;
	
	public String allowedActions;	
	
	protected FileSpaceAdto() {
	}
	
	/**
	 * Both fs and fs.getFileContainer() are dereferenced without checks, so neither may be null.
	 * validationResult, usedBytes and evacState may be null, and ui is read only in the
	 * licence-breach case.
	 */
	public FileSpaceAdto(FileSpace fs, FileSpaceValidationResult validationResult, Long usedBytes, boolean isEmpty, EvacuationState evacState, 
			boolean objectStoreLicenceBreach, String allowedActions, UiBundle.Accessor ui)
	{
		id = fs.getId();
		path = fs.getPath();
		name = fs.getName();
		category = fs.getCategory();
		maxBytes = fs.getMaxBytes();
		// A priority of 1 or lower counts as preferred: priority 0 or 1 gives true, and 2 gives
		// false.
		isPreferred = fs.getPriority() <= 1;
		
		this.usedBytes = usedBytes;
		this.isEmpty = isEmpty;
		this.evacState = evacState;
		this.allowedActions = allowedActions;
		
		FileContainer fc = fs.getFileContainer();
		containerId = fc.getId();
		containerName = fc.getName();
		containerType = fc.getType();
		encryptionType = getEncryptionType(fs.getEncryptionKey());
		
		// encryptionType is non-null only when both the key and its key type are present, so the
		// key is known to be non-null here; otherwise encryptionKeyLen stays 0.
		if (encryptionType != null)
		{
			encryptionKeyLen = fs.getEncryptionKey().getKeyLength();
		}
		
		if (validationResult != null)
		{
			status = validationResult.getFileSpaceStatus().name();
			// status is copied for every supplied result, but a message is kept only when the
			// validation failed, so statusDetail stays null on success.
			if (validationResult.getValidationResult().isFail())
			{
				statusDetail = validationResult.getValidationResult().getResultMessage();
			}
		}
		
		// The licence-breach text is only a fallback: it never overwrites a validation failure
		// message, and it applies only to container types that need the object store licence.
		if (objectStoreLicenceBreach && statusDetail == null && containerType.requiresObjectStoreLicence())
		{
			statusDetail = ui.getString(UiBundle.Key.FileSpaceDisabledDueToLicenceBreach);
		}
		
		// Evacuation takes precedence over the other flags. Otherwise an active space is ONLINE
		// when writable or OBSOLETE when read-only, and an inactive space is OFFLINE whatever its
		// read-only flag.
		if (fs.isEvacuate()) {
			state = FileSpaceState.EVACUATE;
		}
		else if (fs.isActive()) {
			if (!fs.isReadOnly()) {
				state = FileSpaceState.ONLINE;
			}
			else {
				state = FileSpaceState.OBSOLETE;
			}
		}
		else {
			state = FileSpaceState.OFFLINE;
		}
	}
	
	/**
	 * Hashes a subset of the fields that equals compares, so two equal objects still get the same
	 * hash.
	 */
	@Override
	public int hashCode()
	{
		return ObjectUtil.hashCode(id, path, name, status, category, 
				maxBytes, isPreferred, containerId, containerName, containerType, encryptionType, isEmpty);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FileSpaceAdto other = (FileSpaceAdto) obj;
		if (!ObjectUtil.areEqual(id, other.id))
			return false;
		if (!ObjectUtil.areEqual(path, other.path))
			return false;
		if (!ObjectUtil.areEqual(name, other.name))
			return false;
		if (!ObjectUtil.areEqual(category, other.category))
			return false;
		if (!ObjectUtil.areEqual(maxBytes, other.maxBytes))
			return false;
		if (!ObjectUtil.areEqual(isPreferred, other.isPreferred))
			return false;
		if (!ObjectUtil.areEqual(status, other.status))
			return false;
		if (!ObjectUtil.areEqual(statusDetail, other.statusDetail))
			return false;
		if (!ObjectUtil.areEqual(containerId, other.containerId))
			return false;
		if (!ObjectUtil.areEqual(containerName, other.containerName))
			return false;
		if (!ObjectUtil.areEqual(containerType, other.containerType))
			return false;
		if (!ObjectUtil.areEqual(encryptionType, other.encryptionType))
			return false;
		if (!ObjectUtil.areEqual(encryptionKeyLen, other.encryptionKeyLen))
			return false;
		if (!ObjectUtil.areEqual(isEmpty, other.isEmpty))
			return false;
		return true;
	}
	
	/**
	 * Returns null when there is no key or no key type. Any key type other than AES throws an
	 * Error, so a key type without a case here makes the constructor fail.
	 */
	private EncryptionType getEncryptionType(FileSpaceEncryptionKey key)
	{
		EncryptionType encryptionType = null;
		
		if (key != null && key.getKeyType() != null)
		{
			switch (key.getKeyType())
			{
				case AES:
					encryptionType = EncryptionType.AES;
					break;
				default:
					throw new Error("Unknown encryption type");
			}
		}
		
		return encryptionType;
	}
	
	/**
	 * Prefixes the container name for every container type other than STANDARD_FILE_SYSTEM:
	 * container "Archive" with path "/vol1" gives "Archive - /vol1", while a standard file system
	 * gives just "/vol1".
	 */
	public String getFileSpaceDescription()
	{
		StringBuilder sb = new StringBuilder();
		
		if (containerType != FileContainer.FileContainerType.STANDARD_FILE_SYSTEM)
		{
			sb.append(containerName + " - ");
		}
		
		sb.append(path);
		return sb.toString();
	}
}
