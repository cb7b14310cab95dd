/*
 * Holds a custom field's localized labels plus its list of allowed values, each with per-language
 * labels and a critical flag; a nested user type binds it to JsonUserType. Value configs reuse
 * findBestLabelForLocale for their own labels and fall back to the raw value id when nothing
 * matches. Lookups by id scan the values list in order and take the first hit, and
 * getIdFromValueLabel inverts the mapping by comparing displayed labels.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * The {@link CustomFieldConfig} class framework realise a mapping from possible field
 * values to labels in various supported languages. It also stores and handles a
 * list of critical values (usually a subset of 'values'.)
 * </p>
 * <p>
 * Value configs created with a default label always get a mapping for English
 * ("en"), which acts as the primary label.
 * </p>
 */
public class CustomFieldConfig implements Serializable {

	private static final long serialVersionUID = -1367856703232203699L;

	/**
	 * Hibernate user type that hands CustomFieldConfig.class to the generic JsonUserType base so
	 * the whole config maps as one value.
	 */
	public static class CustomFieldConfigUserType extends JsonUserType<CustomFieldConfig> {
		public CustomFieldConfigUserType() {
			super(CustomFieldConfig.class);
		}
	}

	public static class CustomFieldValueConfig implements Serializable {

		private static final long serialVersionUID = -2488831444321672109L;

		public String id;
		public Map<String, String> labels;
		public boolean critical;

		public CustomFieldValueConfig() {
			// Json Required
		}

		public CustomFieldValueConfig(String id, String label, boolean critical) {
			this(id, Map.of("en", label), critical);
		}

		public CustomFieldValueConfig(String id, String label, Map<String, String> labels, boolean critical) {
			this(id, withDefaultLabel(label, labels), critical);
		}

		public CustomFieldValueConfig(String id, Map<String, String> labels, boolean critical) {
			this.id = id;
			this.labels = new HashMap<>(labels);
			this.critical = critical;
		}

		/**
		 * If labels already has an "en" key, it is returned as is and the given label is dropped;
		 * otherwise a copy gets "en" mapped to the label, or to an empty string when the label is
		 * null. For example, label "Red" with {de=Rot} yields {de=Rot, en=Red}.
		 */
		static Map<String, String> withDefaultLabel(String label, Map<String, String> labels) {
			if (labels.containsKey("en")) {
				return labels;
			}

			Map<String, String> map = new HashMap<>(labels);
			map.putIfAbsent("en", label == null ? "" : label);
			return map;
		}

		public static CustomFieldValueConfig copyOf(CustomFieldValueConfig src) {
			return new CustomFieldValueConfig(src.id, new HashMap<>(src.labels), src.critical);
		}

		public String getValueId() {
			return id;
		}

		/**
		 * Returns the id when there are no labels or no label fits the locale, so callers get a
		 * non-null string whenever id is non-null.
		 */
		public String getValueLabel(CFLocale locale) {
			String label = labels.isEmpty() ? id : findBestLabelForLocale(labels, locale);
			return label == null ? id : label;
		}

		public boolean isValueCritical() {
			return critical;
		}

		@Override
		public int hashCode() {
			return ObjectUtil.hashCode(id, labels, critical);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			CustomFieldValueConfig other = (CustomFieldValueConfig) obj;
			return ObjectUtil.areEqual(id, other.id) && ObjectUtil.areEqual(critical, other.critical) && ObjectUtil.areEqual(labels, other.labels);
		}

		@Override
		public String toString() {
			return "CustomFieldValueConfig[id=" + id + ", critical=" + critical + ", labels=" + labels + "]";
		}
	}

	public Map<String, String> labels;
	public List<CustomFieldValueConfig> values;

	public CustomFieldConfig() {
		// Required by Json
	}

	@Override
	public int hashCode() {
		return ObjectUtil.hashCode(labels, values);
	}

	public String findBestLabelForLocale(CFLocale locale) {
		return findBestLabelForLocale(labels, locale);
	}

	/**
	 * Tries the exact requested locale, then the bare language code when the locale has a region,
	 * then the server locale unless it equals the requested one; returns null for a null locale or
	 * when all three miss.
	 */
	static String findBestLabelForLocale(Map<String, String> labels, CFLocale locale) {
		if (locale == null) {
			return null;
		}

		String label = labels.get(locale.getRequestedLocale());
		if (label == null) {
			if (locale.isRegionCodePresent()) {
				label = labels.get(locale.getRequestedLanguageCode());
			}
			if (label == null && !locale.isRequestedAndServerLocaleTheSame()) {
				label = labels.get(locale.getServerLocale());
			}
		}
		return label;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		CustomFieldConfig other = (CustomFieldConfig) obj;
		return ObjectUtil.areEqual(labels, other.labels) && ObjectUtil.areEqual(values, other.values);
	}

	public String getValueLabel(String id, CFLocale locale) {
		CustomFieldValueConfig v = getValue(id);
		return (v == null) ? id : v.getValueLabel(locale);
	}

	/**
	 * Unknown ids count as not critical.
	 */
	public boolean getValueIsCritical(String id) {
		CustomFieldValueConfig v = getValue(id);
		return (v != null) && v.critical;
	}

	private CustomFieldValueConfig getValue(String id) {
		return values.stream().filter(v -> v.id.equals(id)).findFirst().orElse(null);
	}

	/**
	 * Compares against the same localized text getValueLabel shows, including the id fallback, so
	 * a value without a matching label is found by its id; with duplicate labels the first value
	 * in list order wins, and null means no match.
	 */
	public String getIdFromValueLabel(String valueLabel, CFLocale locale) {

		for (CustomFieldValueConfig vc : values) {
			if (valueLabel.equals(vc.getValueLabel(locale))) {
				return vc.id;
			}
		}
		return null;
	}

}
