/*
 * Carries user-import settings out to the web API. The constructor hands the shared settings to
 * the base class and assigns each user-import field from the model. Three nested serializable
 * types describe the import files, the per-column default values and the schedule. Each nested
 * type compares by value through ObjectUtil, so two settings holding the same paths, defaults and
 * hours count as equal and hash alike.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.UserImportSettings;
import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

public class UserImportSettingsAdto extends BaseSettingsAdto {

	public String                     handleMissingData;
	public String                     excludeData;
	public List<UserImportFileDataAdto>  files;
	public String                     userImportConfiguration;
	public UserImportScheduleAdto     userImportSchedule;

	/**
	 * userImportSettings must be non-null, since every field is read from it. The lists and the
	 * schedule are assigned by reference and not duplicated, so changes made through either object
	 * are seen by both.
	 */
	public UserImportSettingsAdto(Settings settings, boolean readOnly, UserImportSettings userImportSettings) {
		super(settings, readOnly);

		this.handleMissingData    = userImportSettings.handleMissingData;
		this.excludeData          = userImportSettings.excludeData;
		this.files                = userImportSettings.files;
		// The model's configuration field is exposed under the longer name
		// userImportConfiguration.
		this.userImportConfiguration = userImportSettings.configuration;
		this.userImportSchedule = userImportSettings.userImportSchedule;
	}

	/**
	 * One import file, identified by path and file name, with the default values that apply to its
	 * columns.
	 */
	public static class UserImportFileDataAdto implements Serializable {
		private static final long serialVersionUID = 7614907334629546595L;

		public String                   path;
		public String                   fileName;
		public List<UserImportDefaultAdto> defaultValues;

		@Override
		public int hashCode() {
			return ObjectUtil.hashCode(path, fileName, defaultValues);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			// The getClass check means an instance of a subclass is never equal to a plain
			// instance, even with the same fields.
			if(obj == null || getClass() != obj.getClass()) {
				return false;
			}

			UserImportFileDataAdto other = (UserImportFileDataAdto) obj;
			return ObjectUtil.areEqual(path, other.path) &&
					ObjectUtil.areEqual(fileName, other.fileName) &&
					ObjectUtil.areEqual(defaultValues, other.defaultValues);
		}
	}

	public static class UserImportDefaultAdto implements Serializable {
		private static final long serialVersionUID = 4399019108361188824L;

		public String column;
		public String value;

		@Override
		public int hashCode() {
			return ObjectUtil.hashCode(column, value);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if(obj == null|| getClass() != obj.getClass()) {
				return false;
			}

			UserImportDefaultAdto other = (UserImportDefaultAdto) obj;

			return ObjectUtil.areEqual(column, other.column) && ObjectUtil.areEqual(value, other.value);
		}
	}

	public static class UserImportScheduleAdto implements Serializable {
		private static final long serialVersionUID = 4176844592798548837L;

		public boolean      enabled;
		/**
		 * Starts as an empty list, so a new schedule has no hours rather than a null list until
		 * something assigns it.
		 */
		public List<LocalTime> hoursOfDay = new ArrayList<>();

		@Override
		public int hashCode() {
			// The enabled flag is boxed into the hash, so hash and equals agree on both fields.
			return ObjectUtil.hashCode(enabled, hoursOfDay);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null|| getClass() != obj.getClass()) {
				return false;
			}
			UserImportScheduleAdto other = (UserImportScheduleAdto) obj;

			return ObjectUtil.areEqual(enabled, other.enabled) &&
					ObjectUtil.areEqual(hoursOfDay, other.hoursOfDay);
		}
	}
}
