/*
 * Settings for importing users, stored through the nested Hibernate user type and compared by
 * value. The fields are public and mutable, and equals and hashCode cover all five of them, so two
 * settings with the same content match.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.webserver.api.dto.UserImportSettingsAdto;
import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserImportSettings implements Serializable {
	private static final long serialVersionUID = 1L;
	public String handleMissingData;
	public String excludeData;
	public List<UserImportSettingsAdto.UserImportFileDataAdto> files;
	public String configuration;
	public UserImportSettingsAdto.UserImportScheduleAdto userImportSchedule;

	/**
	 * Passes UserImportSettings to JsonUserType, so Hibernate can map a column of this type.
	 */
	public static class UserImportSettingsUserType extends JsonUserType<UserImportSettings> {
		public UserImportSettingsUserType() {
			super(UserImportSettings.class);
		}
	}

	@Override
	public int hashCode() {
		return ObjectUtil.hashCode(handleMissingData, excludeData, files, configuration, userImportSchedule);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserImportSettings other = (UserImportSettings) obj;
		return ObjectUtil.areEqual(handleMissingData, other.handleMissingData) && 
			   ObjectUtil.areEqual(excludeData, other.excludeData) && 
			   ObjectUtil.areEqual(files, other.files) && 
			   ObjectUtil.areEqual(configuration, other.configuration) && 
			   ObjectUtil.areEqual(userImportSchedule, other.userImportSchedule);
	}

	/**
	 * Builds a new instance on each call, with empty strings, an empty mutable file list, an empty
	 * appsettings element and a default-constructed schedule, so one caller's changes never reach
	 * another caller.
	 */
	public static UserImportSettings getDefault() {
		UserImportSettings result = new UserImportSettings();
		result.handleMissingData = "";
		result.excludeData = "";
		result.files = new ArrayList<>();
		result.configuration = "<appsettings></appsettings>";
		result.userImportSchedule = new UserImportSettingsAdto.UserImportScheduleAdto();
		return result;
	}
}
