/*
 * Builds a list of additional firmware entries, each a type plus a version string, from either a
 * raw version and capabilities or a PssFirmwareAdto. The private constructors chain together, so a
 * subimage or a capabilities number is folded into a single version text. Both factory methods
 * return null when given nothing to report. equals and hashCode compare only type and version, so
 * lists of entries can be compared by value.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.webserver.api.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssMicrocontrollerFirmwareSubimgAdto;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

public class AdditionalFirmwareAdto {
	
	public enum AdditionalFirmwareType {
		/**
		 * toString returns this readable label instead of the constant name.
		 */
		UC_FIRMWARE("µC firmware"), UC_APP("µC app firmware"), UC_BOOT("µC boot firmware");
		
		String name;
		
		AdditionalFirmwareType(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}

	@Schema(description = "Additional firmware type")
	public AdditionalFirmwareType type;
	@Schema(description = "Additional firmware version")
	public String version;
	
	protected AdditionalFirmwareAdto() {}
	
	private AdditionalFirmwareAdto(AdditionalFirmwareType type, String version) {
		this.type = type;
		this.version = version;
	}
	
	/**
	 * When capabilities are present they are appended to the version. For example, "2.1" and 7
	 * give "2.1 - 7"; null capabilities leave "2.1" unchanged.
	 */
	private AdditionalFirmwareAdto(AdditionalFirmwareType type, String version, Integer capabilities) {
		this(type, capabilities == null ? version : version + " - " + capabilities);
	}
	
	private AdditionalFirmwareAdto(AdditionalFirmwareType type, PssMicrocontrollerFirmwareSubimgAdto ver) {
		this(type, ver.version, ver.capabilities);
	}
	
	/**
	 * Returns null when the version is null or empty. Otherwise it returns a one-item list holding
	 * the UC_FIRMWARE entry.
	 */
	public static List<AdditionalFirmwareAdto> create(String mcrVer, Integer mcrCaps) {
		if(StringUtil.isEmpty(mcrVer)) {
			return null;
		}
		return CollectionUtil.list(new AdditionalFirmwareAdto(AdditionalFirmwareType.UC_FIRMWARE, mcrVer, mcrCaps));
	}
	
	/**
	 * Returns null only for a null argument. Otherwise the list may be empty, and entries are
	 * added in the order UC_FIRMWARE, UC_APP, UC_BOOT, each only if its version text is present.
	 */
	public static List<AdditionalFirmwareAdto> create(PssFirmwareAdto firmware) {
		if(firmware == null) {
			return null;
		}

		List<AdditionalFirmwareAdto> result = new ArrayList<>();

		if(!StringUtil.isEmpty(firmware.microcontrollerSoftwareVersion)) {
			result.add(new AdditionalFirmwareAdto(AdditionalFirmwareType.UC_FIRMWARE, firmware.microcontrollerSoftwareVersion, firmware.microcontrollerCapabilities));
		}

		// Each microcontroller subimage is checked separately, so either one can be missing
		// without dropping the other.
		if(firmware.microcontroller != null) {
			if(isValid(firmware.microcontroller.application)) {
				result.add(new AdditionalFirmwareAdto(AdditionalFirmwareType.UC_APP, firmware.microcontroller.application));
			}
			if(isValid(firmware.microcontroller.bootloader)) {
				result.add(new AdditionalFirmwareAdto(AdditionalFirmwareType.UC_BOOT, firmware.microcontroller.bootloader));
			}
		}
		
		return result;
	}
	
	/**
	 * A subimage counts only if it exists and has a non-empty version.
	 */
	private static boolean isValid(PssMicrocontrollerFirmwareSubimgAdto ver) {
		return ver != null && !StringUtil.isEmpty(ver.version);
	}

	/**
	 * Uses the same two fields that equals compares, so equal entries give equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AdditionalFirmwareAdto other = (AdditionalFirmwareAdto) obj;
		// Enum constants are unique, so an identity comparison is enough here.
		if (type != other.type) {
			return false;
		}
		if (version == null) {
			if (other.version != null) {
				return false;
			}
		} else if (!version.equals(other.version)) {
			return false;
		}
		return true;
	}

}
