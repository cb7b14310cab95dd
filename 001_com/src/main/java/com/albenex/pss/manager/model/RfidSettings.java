/*
 * Holds the RFID settings, a legacy flag and a list of tag-type mappings, stored by Hibernate as
 * JSON through the nested user type, with value equality over both fields.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RfidSettings implements Serializable {

	private static final long serialVersionUID = -2014016748846681205L;

	public static class RfidSettingsUserType extends JsonUserType<RfidSettings> {
		
		public RfidSettingsUserType() {
			super(RfidSettings.class);
		}
		
	}
	
	public boolean useLegacySettings;
	
	public List<RfidTagTypeMapping> rfidTagTypeMappings = new ArrayList<>();

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Uses instanceof, so a subclass instance can equal a plain one; the lists match only when
		// they hold equal elements in the same order.
		if (!(o instanceof RfidSettings)) return false;
		RfidSettings that = (RfidSettings) o;
		return useLegacySettings == that.useLegacySettings &&
				Objects.equals(rfidTagTypeMappings, that.rfidTagTypeMappings);
	}

	@Override
	public int hashCode() {
		return Objects.hash(useLegacySettings, rfidTagTypeMappings);
	}
	
}
