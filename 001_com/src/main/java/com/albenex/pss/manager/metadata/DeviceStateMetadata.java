/*
 * Takes a snapshot of one device's state from a DeviceController and its Device, with the nested
 * device, operator and location metadata built by a MetadataBuilder. isSameAs compares two
 * snapshots field by field to tell whether anything differs, and the two getters give defaults
 * when assignmentState or charge is null. All fields are public; the no-arg constructor leaves
 * objects null and booleans false.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.model.DeviceConnectedState;
import com.albenex.pss.manager.model.DeviceSelfDiagnosedErrors;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.Arrays;
import java.util.Date;

public class DeviceStateMetadata  {

	public DeviceMetadata              device;
	public boolean                     deleted;
	public boolean                     connected;
	public boolean                     docked;
	public String                      serialNumber;
	public DeviceStatus.SimpleWebStatus swStatus;
	public DeviceStatus.AutoUpgradeStatus auStatus;
	public BatteryStatus.SimpleWebChargeStatus charge;
	public Date                        firstSeen;
	public Date                        lastSeen;
	public DeviceOperatorMetadata      operator;
	public AuditLocationMetadata       location;
	public String                      notes;
	public Date	                       notesChangedTime;
	public AuditDeviceType             deviceType;
	public String                      hwRev;
	public String                      firmwareVersion;
	public Date                        deletedTime;
	public Date                        forceUnassignTime;
	public VehicleConfigMetadata       vehicleConfig;
	public String                      keyDescription;
	public String                      keyFingerprint;
	public DeviceAssignmentState       assignmentState;
	public boolean                     serviceRequired;
	public Date                        serviceRequiredStatusChangedTime;
	public DeviceSelfDiagnosedErrors   selfDiagnosedErrors;
	public GeoFixEntryAdto             geoFix;
	public String[]                    capabilities;
	public String[]                    requiredCapabilities;

	public DeviceStateMetadata() {	
	}

	/**
	 * c.getDevice(), c.getStatus() and c.getChargeStatus() are dereferenced without checks, so all
	 * must be non-null.
	 */
	public DeviceStateMetadata(DeviceController c, MetadataBuilder metadataBuilder) {
		Device d = c.getDevice();
		this.device                     		= metadataBuilder.getDeviceMetadata(d);
		// deleted is the inverse of the device's visibility.
		this.deleted 	                    	= !d.isVisible();
		// Any connected state other than NOT_CONNECTED counts as connected.
		this.connected                  		= (d.getConnectedState() != DeviceConnectedState.NOT_CONNECTED);
		this.docked                     		= c.isDocked();
		this.serialNumber 	            	= c.getSerialNumber(); 
		this.operator                   		= metadataBuilder.getDeviceOperatorMetadata(d.getAssignedOperator());
		this.deletedTime                		= d.getDeletedTime();
		// Only vehicles get a vehicle configuration; for other devices vehicleConfig stays null,
		// which isSameAs treats as equal to another null.
		if (c.isVehicle()) { 
			this.vehicleConfig = c.getVehicleConfigMetadata();
		}  
		this.swStatus                   		= c.getStatus().getSimpleWebStatus();
		this.auStatus                   		= c.getAutoUpgradeStatus();
		this.charge                     		= c.getChargeStatus().getSimpleWebStatus();
		this.firstSeen                  		= d.getFirstSeenTime();
		this.lastSeen                   		= d.getLastSeenTime();
		this.location                   		= metadataBuilder.getAuditLocationMetadata(d.getLocation());
		// When the builder gives no location for the device's location, the generic local location
		// is used instead.
		if (location == null)               this.location = metadataBuilder.getGenericLocalAuditLocation();
		this.notes		       				= d.getNotes();
		this.notesChangedTime					= d.getNotesChangedTime();
		this.deviceType                 	    = d.getDeviceType();
		this.hwRev                      		= d.getHwRev();
		this.firmwareVersion	        		= d.getFirmwareVersion();
		this.forceUnassignTime          		= d.getForceUnassignTime();
		this.keyDescription				        = d.getAccessControlKeyDescription();
		this.keyFingerprint				        = d.getAccessControlKeyFingerprint();
		this.assignmentState                    = d.getAssignmentState();
		this.serviceRequired                    = d.isServiceRequired();
		this.serviceRequiredStatusChangedTime	= d.getServiceRequiredStatusChangedTime();
		this.selfDiagnosedErrors				= d.getSelfDiagnosedErrors();
		this.geoFix 			   				= d.getGeoFix();
		this.capabilities						= d.getCapabilities();
		this.requiredCapabilities				= d.getRequiredCapabilities();
	}

	/**
	 * this.device is dereferenced, so it must be non-null; a null other.device makes
	 * DeviceMetadata.isSameAs return false. Nullable operator and location are matched
	 * null-to-null, enums by identity, dates and strings through the null-aware helpers, arrays
	 * element by element with two nulls equal. The geoFix term is skipped when this is connected;
	 * since connected must already match, geo fix changes count only while both snapshots are
	 * disconnected. Example: two connected snapshots differing only in geoFix are the same.
	 */
	public boolean isSameAs(DeviceStateMetadata other) {
		return other != null &&
				this.device.isSameAs(other.device) &&
				this.deleted                    == other.deleted &&
				this.connected                  == other.connected &&
				this.docked                     == other.docked &&
				StringUtil.areEqual(this.serialNumber,        other.serialNumber) &&
				this.swStatus                   == other.swStatus &&
				this.auStatus                   == other.auStatus &&
				this.charge                     == other.charge &&
				DateUtil.areEqual(this.firstSeen, other.firstSeen) &&
				DateUtil.areEqual(this.lastSeen, other.lastSeen) &&
				(this.operator == null ? other.operator == null : this.operator.isSameAs(other.operator)) &&
				(this.location == null ? other.location == null : this.location.isSameAs(other.location)) &&
				StringUtil.areEqual(this.notes,    			other.notes) &&
				DateUtil.areEqual(this.notesChangedTime, 	other.notesChangedTime) &&
				this.deviceType                 == other.deviceType &&
				StringUtil.areEqual(this.hwRev,               other.hwRev) &&
				StringUtil.areEqual(this.firmwareVersion,     other.firmwareVersion) &&
				DateUtil.areEqual(this.deletedTime, other.deletedTime) &&
				DateUtil.areEqual(this.forceUnassignTime, other.forceUnassignTime) &&
				ObjectUtil.areEqual(this.vehicleConfig, other.vehicleConfig) &&
				StringUtil.areEqual(this.keyDescription,      other.keyDescription) &&
				StringUtil.areEqual(this.keyFingerprint,      other.keyFingerprint) && 
				this.assignmentState                    == other.assignmentState &&
				this.serviceRequired                    == other.serviceRequired &&
				DateUtil.areEqual(this.serviceRequiredStatusChangedTime, other.serviceRequiredStatusChangedTime) &&
				ObjectUtil.areEqual(this.selfDiagnosedErrors,	other.selfDiagnosedErrors) && 
				(this.connected || ObjectUtil.areEqual(this.geoFix,					other.geoFix)) &&
				Arrays.equals(this.capabilities, other.capabilities) &&
				Arrays.equals(this.requiredCapabilities, other.requiredCapabilities);
	}
	
	/**
	 * A stored state wins; when it is null, no operator gives UNASSIGNED and an assigned operator
	 * gives SINGLE_TOUCH_POOL.
	 */
	public DeviceAssignmentState getAssignmentState() {
		return assignmentState != null ? assignmentState 
				  : operator == null ? DeviceAssignmentState.UNASSIGNED 
				  				     : DeviceAssignmentState.SINGLE_TOUCH_POOL;
	}
	
	/**
	 * A null charge is reported as SimpleWebChargeStatus.OldSite instead of null.
	 */
	public BatteryStatus.SimpleWebChargeStatus getCharge() {
		return charge != null ? charge : BatteryStatus.SimpleWebChargeStatus.OldSite;
	}
}
