package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.licence.model.PssDeviceLicenceGroup;
import com.albenex.pss.manager.json.BatteryStatus.SimpleWebChargeStatus;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.ExternalAgentDeviceController.SimStatus;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.DeviceStatus.SimpleWebStatus;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A search for devices (the device lists and feeds of the web client): each field left null (or
 * false) does not restrict, and a device matches when it meets every one that is set. A new
 * filter sees every device of its type.
 */
public class DeviceStatusFilter {

	/**
	 * Which kinds of device a search is for.
	 */
	public enum DeviceType {
		/**
		 * BW and VEHICLE exclude each other; ANY includes both.
		 */
		BW, VEHICLE, ANY;

		public boolean includeDevices() {
			return this != VEHICLE;
		}

		public boolean includeVehicles() {
			return this != BW;
		}

		public boolean includes(DeviceType type) {
			return this == ANY || this == type;
		}
	}

	/**
	 * Device families, as the lists group them.
	 */
	public enum DeviceFilterGroup {
		VB, VT, BW, M500, V_SERIES, OTHER;

		public static DeviceFilterGroup of(AuditDeviceType type) {
			// A null type counts as unknown and so maps to OTHER.
			PssDeviceLicenceGroup group = type == null ? PssDeviceLicenceGroup.UNKNOWN : type.getLicenceGroup();
			switch (group) {
				case VIDEOBADGE:
					return VB;
				case VIDEOTAG:
					return VT;
				case BODYWORN:
					return BW;
				case M500:
					return M500;
				case VSERIES:
					return V_SERIES;
				default:
					return OTHER;
			}
		}
	}

	public enum ChargeStatusFilter {
		CHARGED, CHARGING, NOT_CHARGING;

		public boolean matches(SimpleWebChargeStatus status) {
			// A device with no charge status counts as not charging.
			if (status == null) {
				return this == NOT_CHARGING;
			}
			switch (status) {
				case Charged:
				case ChargedReducedHighTemp:
					return this == CHARGED;
				case ChargingReady:
				case ChargingNotReady:
					return this == CHARGING;
				// Any status not listed above counts as not charging.
				default:
					return this == NOT_CHARGING;
			}
		}
	}

	/**
	 * The SIM that a device's modem uses.
	 */
	public enum SimStatusFilter {
		EMPTY, PHYSICAL, ESIM;

		public boolean matches(SimStatus status) {
			// Matched by constant name, so EMPTY, PHYSICAL and ESIM must keep the names of
			// SimStatus's constants. A null status matches none.
			return status != null && status.name().equals(name());
		}
	}

	private final UiBundle.Accessor bundle;
	public final DeviceType type;

	/** Only this device. */
	public DeviceController device;
	/** Matched against the device's id, name and serial number (see forMatching). */
	public String name;
	private Set<PssUserOrGroup> operators;
	/**
	 * ALL by default. Null also turns the visibility check off.
	 */
	public DeviceVisibility deviceVisibility = DeviceVisibility.ALL;
	public DeviceVisibility vehicleVisibility = DeviceVisibility.ALL;
	public Boolean allocated;
	public Boolean docked;
	public DockControllerController dockController;
	public Boolean assignable;
	public Boolean streamAvailable;
	public Boolean escalated;
	/** Devices in this silo; Silo.NO_SILO for devices in none. */
	public Silo silo;
	public Collection<SimpleWebStatus> status;
	/** Lower case; matched as part of the device's notes. */
	public String customStatus;
	/** Devices that report GPIO states to the video wall. */
	public boolean tvmOnly;
	public ChargeStatusFilter charge;
	public SimStatusFilter simStatus;
	/** Not a condition: whether the results carry anonymous stream links. */
	public boolean includeAnonLink;
	/** Matched as part of the device's current location, as the lists show it. */
	public String location;
	/** Vehicles with this assigned device profile. */
	public Long deviceProfileId;
	public DeviceFilterGroup deviceGroup;
	/** Devices whose security check has not passed. */
	public boolean unverifiedOnly;

	/**
	 * @param bundle the language that locations are shown in; may be null when no location is
	 *            searched for
	 */
	public DeviceStatusFilter(UiBundle.Accessor bundle, DeviceType type) {
		this.bundle = bundle;
		this.type = type;
	}

	/**
	 * A name as it is compared: trimmed and in lower case; null for none.
	 */
	public static String forMatching(String name) {
		// Example: " Abc-12 " becomes "abc-12". The root locale keeps the case mapping from
		// depending on the server's language.
		return name == null ? null : name.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Devices assigned to one of these operators; null or empty for any.
	 */
	public void setOperators(List<PssUserOrGroup> operators) {
		// Copied into a set. An empty list means any operator, not none.
		this.operators = CollectionUtil.isEmpty(operators) ? null : new HashSet<>(operators);
	}

	public boolean matches(DeviceController dc) {
		// Compared by identity: only this controller object matches.
		if (device != null && device != dc) {
			return false;
		}
		if (!type.includes(dc.getFilterType())) {
			return false;
		}
		DeviceVisibility visibility = dc.isVehicle() ? vehicleVisibility : deviceVisibility;
		if (visibility != null && !visibility.isDeviceVisible(dc)) {
			return false;
		}
		// name has to be in forMatching form already. Only the device's values are lowered here,
		// not the search text.
		if (!StringUtil.isEmpty(name) && !(contains(dc.getDid(), name) || contains(dc.getDisplayId(), name)
				|| contains(dc.getSerialNumber(), name))) {
			return false;
		}
		// operators is either null or non-empty (see setOperators).
		if (operators != null && !operators.contains(dc.getAssignedOperator())) {
			return false;
		}
		if (allocated != null && dc.isAllocated() != allocated) {
			return false;
		}
		if (docked != null && dc.isDocked() != docked) {
			return false;
		}
		if (dockController != null && dc.getDockController() != dockController) {
			return false;
		}
		if (assignable != null && dc.isAssignableAtSite() != assignable) {
			return false;
		}
		if (streamAvailable != null && dc.hasStreamAvailable() != streamAvailable) {
			return false;
		}
		if (escalated != null && dc.isEscalated() != escalated) {
			return false;
		}
		if (silo != null && !Silo.isSiloVisible(dc.getSilo(), silo)) {
			return false;
		}
		// A device without a status fails any status filter, and an empty collection matches no
		// device.
		if (status != null && (dc.getStatus() == null || !status.contains(dc.getStatus().getSimpleWebStatus()))) {
			return false;
		}
		if (customStatus != null && !contains(dc.getNotes(), customStatus)) {
			return false;
		}
		// Null or empty GPIO states fail tvmOnly.
		if (tvmOnly && CollectionUtil.isEmpty(dc.getGpioStates())) {
			return false;
		}
		if (charge != null && !charge.matches(dc.getChargeStatus().getSimpleWebStatus())) {
			return false;
		}
		if (simStatus != null && !simStatus.matches(dc.getSimStatus())) {
			return false;
		}
		// Without a bundle or a current location, a location search matches nothing. Unlike name,
		// the search text is normalised here.
		if (location != null && (bundle == null || dc.getCurrentDeviceLocation() == null
				|| !contains(AuditLocation.toString(bundle, dc.getCurrentDeviceLocation()), forMatching(location)))) {
			return false;
		}
		if (deviceProfileId != null && (dc.getAssignedDeviceProfile() == null
				|| !deviceProfileId.equals(dc.getAssignedDeviceProfile().getId()))) {
			return false;
		}
		// Devices of unknown type fall in OTHER.
		if (deviceGroup != null && DeviceFilterGroup.of(dc.getAuditDeviceType()) != deviceGroup) {
			return false;
		}
		if (unverifiedOnly && dc.isTrustedBySecurity()) {
			return false;
		}
		return true;
	}

	private static boolean contains(String text, String lowerCasePart) {
		// Only the text is lowered, in the root locale, so the part must already be lower case.
		// Null text never matches.
		return text != null && text.toLowerCase(Locale.ROOT).contains(lowerCasePart);
	}
}
