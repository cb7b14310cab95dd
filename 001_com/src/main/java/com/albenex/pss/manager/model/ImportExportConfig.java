/*
 * Serializable pair of ConfigurationMetadataType sets, replace and merge, which Hibernate maps
 * through the nested JSON user type. Instances come from three places: the no-argument
 * constructor, which leaves both sets null; getDefault, which makes both empty; or a copy of
 * another config.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

public class ImportExportConfig implements Serializable {

	private static final long serialVersionUID = -4161370286240093119L;

	public enum ConfigurationMetadataType {
		SHAREABLE_DEVICE_KEYS, ROLES, PASSWORD_COMPLEXITY, DELETION_POLICY, IMPORT_PROFILES, EXPORT_PROFILES, CUSTOM_FIELDS, DEVICE_PROFILES, WIFI_PROFILES, VN_PROFILES
	}

	/**
	 * Binds the generic JSON user type to this class, so a mapped column reads back as an
	 * ImportExportConfig.
	 */
	public static class ImportExportConfigUserType extends JsonUserType<ImportExportConfig> {
		public ImportExportConfigUserType() {
			super(ImportExportConfig.class);
		}
	}

	private Set<ConfigurationMetadataType> replace;
	private Set<ConfigurationMetadataType> merge;

	public ImportExportConfig() {
	}

	/**
	 * Copies the set references, not their contents, so the two configs share sets and a change
	 * made through one shows in the other.
	 */
	public ImportExportConfig(ImportExportConfig settings) {
		this.replace = settings.replace;
		this.merge = settings.merge;
	}

	public static ImportExportConfig getDefault() {
		// Defaults to neither replacing nor merging any type
		ImportExportConfig defaults = new ImportExportConfig();
		// EnumSet.noneOf gives empty but mutable sets, so callers can add types to a default
		// config.
		defaults.replace = EnumSet.noneOf(ConfigurationMetadataType.class);
		defaults.merge = EnumSet.noneOf(ConfigurationMetadataType.class);
		return defaults;
	}

	public Set<ConfigurationMetadataType> getReplace() {
		return replace;
	}

	public void setReplace(Set<ConfigurationMetadataType> replace) {
		this.replace = replace;
	}

	public Set<ConfigurationMetadataType> getMerge() {
		return merge;
	}

	public void setMerge(Set<ConfigurationMetadataType> merge) {
		this.merge = merge;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ImportExportConfig that = (ImportExportConfig) o;
		return Objects.equals(replace, that.replace) &&
				Objects.equals(merge, that.merge);
	}
}
