/*
 * JPA static metamodel for the CustomField entity: the persistence provider assigns each volatile
 * attribute at startup, giving criteria queries type-checked handles to the field's display flags,
 * order indexes, purpose, type, validator, config and conditions. The string constants repeat the
 * same property names for code that refers to attributes by name, and they must stay in step with
 * the entity's properties.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.Variant;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CustomField.class)
public abstract class CustomField_ extends SerializableHibernateEntity_ {

	public static volatile SingularAttribute<CustomField, Boolean> showInIncidentEditor;
	/**
	 * Purpose values are what CustomFieldFamily groups, so a family's getPurposes list can feed an
	 * in-list restriction on this attribute.
	 */
	public static volatile SingularAttribute<CustomField, CustomField.CustomFieldPurpose> purpose;
	public static volatile SingularAttribute<CustomField, Boolean> showInTranscriptEditor;
	public static volatile SingularAttribute<CustomField, String> displayName;
	/**
	 * The default value uses the same embeddable Variant type as a condition's value.
	 */
	public static volatile SingularAttribute<CustomField, Variant> defaultValue;
	/**
	 * Single reference to a CustomFieldValidator entity, so joins reach its name, pattern and
	 * type.
	 */
	public static volatile SingularAttribute<CustomField, CustomFieldValidator> validator;
	public static volatile SingularAttribute<CustomField, Boolean> mandatory;
	public static volatile SingularAttribute<CustomField, Integer> timeout;
	public static volatile SingularAttribute<CustomField, Boolean> isEventCategory;
	public static volatile SingularAttribute<CustomField, CustomField.FieldColumnWidth> columnWidth;
	public static volatile SingularAttribute<CustomField, CustomField.FieldInputType> inputType;
	public static volatile SingularAttribute<CustomField, Boolean> showSearchField;
	public static volatile SingularAttribute<CustomField, Boolean> showInSummary;
	/**
	 * Entity type handle for CustomField as a whole.
	 */
	public static volatile EntityType<CustomField> class_;
	public static volatile SingularAttribute<CustomField, Integer> orderIndexCompanionApp;
	public static volatile SingularAttribute<CustomField, Boolean> isEventTag;
	public static volatile SingularAttribute<CustomField, Integer> index;
	public static volatile SingularAttribute<CustomField, Boolean> genericSearchable;
	public static volatile SingularAttribute<CustomField, Integer> orderIndexSmall;
	public static volatile SingularAttribute<CustomField, Integer> orderIndexMedium;
	public static volatile SingularAttribute<CustomField, Boolean> deleted;
	public static volatile SingularAttribute<CustomField, CustomField.FieldPermGroup> permissionGroup;
	public static volatile SingularAttribute<CustomField, String> name;
	/**
	 * A list of embeddable CustomFieldCondition values, each pairing a referenced field with a
	 * Variant; criteria joins on it reach CustomFieldCondition_.field and value.
	 */
	public static volatile ListAttribute<CustomField, CustomFieldCondition> conditions;
	public static volatile SingularAttribute<CustomField, CustomField.CustomFieldFieldType> fieldType;
	/**
	 * Config is a single attribute holding the whole CustomFieldConfig object, so its labels and
	 * value list have no attributes of their own in this metamodel.
	 */
	public static volatile SingularAttribute<CustomField, CustomFieldConfig> config;
	public static volatile SingularAttribute<CustomField, Integer> orderIndexWide;
	public static volatile SingularAttribute<CustomField, Boolean> alwaysShow;

	/**
	 * Each constant equals its attribute's Java name, e.g. SHOW_IN_INCIDENT_EDITOR is
	 * "showInIncidentEditor", for APIs that take attribute names as strings.
	 */
	public static final String SHOW_IN_INCIDENT_EDITOR = "showInIncidentEditor";
	public static final String PURPOSE = "purpose";
	public static final String SHOW_IN_TRANSCRIPT_EDITOR = "showInTranscriptEditor";
	public static final String DISPLAY_NAME = "displayName";
	public static final String DEFAULT_VALUE = "defaultValue";
	public static final String VALIDATOR = "validator";
	public static final String MANDATORY = "mandatory";
	public static final String TIMEOUT = "timeout";
	public static final String IS_EVENT_CATEGORY = "isEventCategory";
	public static final String COLUMN_WIDTH = "columnWidth";
	public static final String INPUT_TYPE = "inputType";
	public static final String SHOW_SEARCH_FIELD = "showSearchField";
	public static final String SHOW_IN_SUMMARY = "showInSummary";
	public static final String ALWAYS_SHOW = "alwaysShow";
	public static final String ORDER_INDEX_COMPANION_APP = "orderIndexCompanionApp";
	public static final String IS_EVENT_TAG = "isEventTag";
	public static final String INDEX = "index";
	public static final String GENERIC_SEARCHABLE = "genericSearchable";
	public static final String ORDER_INDEX_SMALL = "orderIndexSmall";
	public static final String ORDER_INDEX_MEDIUM = "orderIndexMedium";
	public static final String DELETED = "deleted";
	public static final String PERMISSION_GROUP = "permissionGroup";
	public static final String NAME = "name";
	public static final String CONDITIONS = "conditions";
	public static final String FIELD_TYPE = "fieldType";
	public static final String CONFIG = "config";
	public static final String ORDER_INDEX_WIDE = "orderIndexWide";
}
