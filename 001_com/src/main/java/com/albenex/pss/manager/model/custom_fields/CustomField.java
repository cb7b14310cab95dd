/*
 * Defines the abstract persistent definition of an extra field, whose subclasses share one table
 * and are told apart by an integer "type" column, together with the enums that classify a field's
 * kind, purpose, value type, column width, input type and view access group. Each instance holds
 * display flags, one order index per layout, a permission group, conditions, an optional validator
 * and a CustomFieldConfig whose label map and value list back getLabel and the list accessors.
 * Subclasses supply the value type, its description, value formatting and the visitor dispatch
 * that access wraps in before and after calls. Cardinality is not stored; it is derived on each
 * call from field type, purpose and the two event flags. copyFrom copies the settings of another
 * field of the same value type onto this one, leaving id and purpose as they are.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig.CustomFieldValueConfig;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorType;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

/**
 * Single-table inheritance: every subclass is stored in the same table, and the integer
 * discriminator column "type" selects which subclass Hibernate instantiates for a row.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.INTEGER)

/*
 * Custom Field definition.
 * 
 *     During the processing of an Incident a variety of additional fields can be specified. 
 *     By default there are no additional fields, though many may be defined by the system administrator.
 * 
 * NB. Any changes to constants, enums or fields in this class or its subclasses must be reflected by updating the replication compatibility level.
 * 
 */
public abstract class CustomField extends SerializableHibernateEntity implements Comparable<CustomField>, Cloneable {
    /**
     * Fixed so that serialized instances stay readable after recompilation; changing it makes
     * earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 800080561463061689L;

    // Replication compatibility versions
    public static final int REPLICATION_COMPAT_VERSION = 18;
    /**
     * The named levels rise by one in declaration order, from 2 up to 18, and
     * REPLICATION_COMPAT_VERSION holds the same value as the last one; a new level therefore needs
     * a new constant here and a matching raise of the current value.
     */
    public static final int REPLICATION_10_1_COMPAT_VERSION = 2;
    public static final int REPLICATION_12_0_COMPAT_VERSION = 3;
    public static final int REPLICATION_14_0_COMPAT_VERSION = 4;
    public static final int REPLICATION_14_5_COMPAT_VERSION = 5;
    public static final int REPLICATION_15_0_0_COMPAT_VERSION = 6;
    public static final int REPLICATION_15_0_3_COMPAT_VERSION = 7;
    public static final int REPLICATION_15_DEC_COMPAT_VERSION = 8;
    public static final int REPLICATION_15_2_0_COMPAT_VERSION = 9;
    public static final int REPLICATION_16_0_COMPAT_VERSION = 10;
    public static final int REPLICATION_16_2_COMPAT_VERSION = 11;
    public static final int REPLICATION_16_2_TEXT_COMPAT_VERSION = 12;
    public static final int REPLICATION_17_0_COMPAT_VERSION = 13;
    public static final int REPLICATION_17_1_0_COMPAT_VERSION = 14;
    public static final int REPLICATION_17_2_COMPAT_VERSION = 15;
    public static final int REPLICATION_24_4_X_COMPAT_VERSION = 16;
    public static final int REPLICATION_25_1_COMPAT_VERSION = 17;
    public static final int REPLICATION_25_1_X_COMPAT_VERSION = 18;

    /**
     * Used by setListConfig as the key under which a newly created label map is seeded with the
     * field's machine name.
     */
    public static final String DEFAULT_FIELD_LOCALE = "en";
    public static final String EVENT_CATEGORY_EXTERNAL_IDENTIFIER = "EventCategory";

    /**
     * Classifies where a field's value comes from. USER_DEFINED carries no fixed value type, and
     * every other constant fixes its value type to TEXT or TIMESTAMP; any constant other than
     * USER_DEFINED makes isDerived and isProtected return true.
     */
    public enum CustomFieldFieldType {
        USER_DEFINED(null), OWNER(CustomFieldValueType.TEXT), CREATION_TIME(CustomFieldValueType.TIMESTAMP),
        UPDATE_TIME(CustomFieldValueType.TIMESTAMP), SIGNATURE(CustomFieldValueType.TEXT), CLIP_COUNT(
                CustomFieldValueType.TEXT), CLIP_OPERATOR(
                        CustomFieldValueType.TEXT), CLIP_DEVICE(
                                CustomFieldValueType.TEXT), CLIP_DURATION(
                                        CustomFieldValueType.TEXT), CLIP_NOTES(
                                                CustomFieldValueType.TEXT), MEDIA_START_TIME(
                                                        CustomFieldValueType.TIMESTAMP), MEDIA_DURATION(
                                                                CustomFieldValueType.TEXT), MEDIA_OPERATOR(
                                                                        CustomFieldValueType.TEXT), MEDIA_ORIGIN(
                                                                                CustomFieldValueType.TEXT), MEDIA_NAME(
                                                                                        CustomFieldValueType.TEXT), MEDIA_VIDEO_ID(
                                                                                                CustomFieldValueType.TEXT), MEDIA_RECORDING_ID(
                                                                                                        CustomFieldValueType.TEXT), MEDIA_TIME_ADDED(
                                                                                                                CustomFieldValueType.TIMESTAMP), MEDIA_ENCODING(
                                                                                                                        CustomFieldValueType.TEXT), MEDIA_SIGNATURE(
                                                                                                                                CustomFieldValueType.TEXT), MEDIA_TYPE(
                                                                                                                                        CustomFieldValueType.TEXT), MEDIA_STATUS(
                                                                                                                                                CustomFieldValueType.TEXT), MEDIA_VERIFICATION(
                                                                                                                                                        CustomFieldValueType.TEXT), MEDIA_SCHEDULED_DELETION(
                                                                                                                                                                CustomFieldValueType.TEXT), MEDIA_TRUSTED_TIMESTAMP(
                                                                                                                                                                        CustomFieldValueType.TEXT);

        /**
         * Null only for USER_DEFINED, so callers reading it must handle null before using it as a
         * value type.
         */
        public final CustomFieldValueType fixedType;

        private CustomFieldFieldType(CustomFieldValueType fixedType) {
            this.fixedType = fixedType;
        }
    }

    /**
     * What the field is attached to; together with the field type it decides the cardinality.
     * toString returns the readable label instead of the constant name, so INCIDENT_DELETE prints
     * as "Incident deletion".
     */
    public enum CustomFieldPurpose {
        INCIDENT("Incident"), INCIDENT_DELETE("Incident deletion"), MEDIA("Media"), CC_VAULT(
                "CCVault"), PLAYBACK_REASON(
                        "Playback reason"), INCIDENT_CLIP("Incident clip"), SHARE_REASON("Share reason"), ACCESS_REASON("Access reason");

        private final String name;

        private CustomFieldPurpose(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * How many values a field may hold for its type and purpose combination; INVALID marks a
     * combination the switch below does not allow. getCardinality itself yields only INVALID,
     * MULTI or SINGLETON.
     */
    public enum CustomFieldCardinality {
        INVALID, MULTI, SINGLETON, MAX_ONE;

        /**
         * Works out how many values a field of the given type and purpose may hold.
         */
        public static CustomFieldCardinality getCardinality(CustomFieldFieldType type, CustomFieldPurpose purpose,
                boolean isEventTag, boolean isEventCategory) {
            // A null type or purpose skips the switch entirely and ends in INVALID.
            if (type != null && purpose != null) {
                switch (type) {
                    // User-defined fields: INCIDENT_CLIP is never allowed. An event tag is valid
                    // only on MEDIA, as SINGLETON when it is also an event category and MULTI
                    // otherwise; any other purpose gives INVALID. A field that is not an event tag
                    // but is flagged as an event category gives INVALID, and a plain field gives
                    // MULTI on any remaining purpose.
                    case USER_DEFINED:
                        if (purpose == CustomFieldPurpose.INCIDENT_CLIP)
                            return INVALID;
                        if (isEventTag) {
                            if (purpose == CustomFieldPurpose.MEDIA) {
                                if (isEventCategory) {
                                    return SINGLETON;
                                } else {
                                    return MULTI;
                                }
                            } else {
                                return INVALID;
                            }
                        } else {
                            if (isEventCategory) {
                                return INVALID;
                            } else {
                                return MULTI;
                            }
                        }
                    // Owner is one value on media but many on incidents; every other purpose
                    // breaks out to INVALID.
                    case OWNER:
                        if (purpose == CustomFieldPurpose.MEDIA)
                            return SINGLETON;
                        else if (purpose == CustomFieldPurpose.INCIDENT)
                            return MULTI;
                        // Breaking out of the switch, instead of returning, makes the final return
                        // INVALID the answer for any purpose not matched above.
                        break;
                    // Timestamps, signature and clip count are only valid on INCIDENT, where they
                    // allow many values; other purposes fall through to INVALID.
                    case CREATION_TIME:
                    case UPDATE_TIME:
                    case SIGNATURE:
                    case CLIP_COUNT:
                        if (purpose == CustomFieldPurpose.INCIDENT)
                            return MULTI;
                        break;
                    // Clip attributes hold exactly one value and are only valid on INCIDENT_CLIP.
                    case CLIP_OPERATOR:
                    case CLIP_DEVICE:
                    case CLIP_DURATION:
                    case CLIP_NOTES:
                        if (purpose == CustomFieldPurpose.INCIDENT_CLIP)
                            return SINGLETON;
                        break;
                    // All media attributes hold exactly one value and are only valid on MEDIA; for
                    // example MEDIA_NAME with purpose INCIDENT returns INVALID.
                    case MEDIA_DURATION:
                    case MEDIA_ENCODING:
                    case MEDIA_NAME:
                    case MEDIA_OPERATOR:
                    case MEDIA_ORIGIN:
                    case MEDIA_RECORDING_ID:
                    case MEDIA_SIGNATURE:
                    case MEDIA_START_TIME:
                    case MEDIA_TIME_ADDED:
                    case MEDIA_VIDEO_ID:
                    case MEDIA_TYPE:
                    case MEDIA_STATUS:
                    case MEDIA_VERIFICATION:
                    case MEDIA_TRUSTED_TIMESTAMP:
                    case MEDIA_SCHEDULED_DELETION:
                        if (purpose == CustomFieldPurpose.MEDIA)
                            return SINGLETON;
                        break;
                }
            }
            // Reached for a null argument or for any type and purpose pair that no case accepted.
            return INVALID;
        }
        /**
         * Only SINGLETON refuses deletion; INVALID and MULTI both return true.
         */
        public boolean canDelete() {
            return this != SINGLETON;
        }

    }

    /**
     * Storage and editing type of a field's value, returned by each subclass through getValueType;
     * the is... helpers further down compare against it.
     */
    public enum CustomFieldValueType {
        TEXT, DATE, TIMESTAMP, ENUMERATION, BOOL, NUMBER, URL, COMPUTED, COMPUTED_AUTO_DELETE, TAG_LIST, TEXT_LIST;

        /**
         * Only TEXT, ENUMERATION and URL qualify; TEXT_LIST, TAG_LIST and the computed types do
         * not.
         */
        public boolean canTextSearch() {
            return (this == TEXT || this == ENUMERATION || this == URL);
        }

        /**
         * Both DATE and TIMESTAMP allow date-range searching; every other type returns false.
         */
        public boolean canDateSearch() {
            return (this == DATE || this == TIMESTAMP);
        }

        /**
         * Only TEXT may carry a FieldInputType such as NUMERIC.
         */
        public boolean canSetInputType() {
            return (this == TEXT);
        }

    }

    public enum FieldColumnWidth {
        NARROW, MEDIUM, WIDE
    }

    /**
     * Stored in inputType, which the constructor leaves null, meaning no input restriction has
     * been chosen.
     */
    public enum FieldInputType {
        ALPHANUMERIC, NUMERIC
    }

    /**
     * The ordinal of each constant is used as a bit position in CustomFieldGroupPermissionSet
     * masks, so inserting or reordering constants changes the meaning of masks already stored.
     * There are 21 constants, so the used bits are 0 to 20 of an int.
     */
    public enum FieldPermGroup {

        /**
         * PUBLIC is the only group without a PssPermission; every group, PUBLIC included, has a
         * non-null view action.
         */
        PUBLIC("Public", null, SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_PUBLIC),
        ONE("Access Group One", PssPermission.GROUP_FIELDS_VIEW_1,
                SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_1),
        TWO("Access Group Two", PssPermission.GROUP_FIELDS_VIEW_2,
                SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_2),
        THREE("Access Group Three", PssPermission.GROUP_FIELDS_VIEW_3,
                SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_3),
        FOUR("Access Group Four", PssPermission.GROUP_FIELDS_VIEW_4,
                SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_4),
        FIVE("Access Group Five", PssPermission.GROUP_FIELDS_VIEW_5,
                SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_5),
        SIX("Access Group Six", PssPermission.GROUP_FIELDS_VIEW_6,
                SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_6),
        SEVEN("Access Group Seven", PssPermission.GROUP_FIELDS_VIEW_7,
                SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_7),
        EIGHT("Access Group Eight", PssPermission.GROUP_FIELDS_VIEW_8,
                SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_8),
        NINE("Access Group Nine", PssPermission.GROUP_FIELDS_VIEW_9,
                SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_9),
        TEN("Access Group Ten", PssPermission.GROUP_FIELDS_VIEW_10,
                SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_10),
        ELEVEN("Access Group Eleven", PssPermission.GROUP_FIELDS_VIEW_11,
                SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_11),
        TWELVE("Access Group Twelve", PssPermission.GROUP_FIELDS_VIEW_12,
                SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_12),
        THIRTEEN("Access Group Thirteen", PssPermission.GROUP_FIELDS_VIEW_13,
                SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_13),
        FOURTEEN("Access Group Fourteen", PssPermission.GROUP_FIELDS_VIEW_14,
                SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_14),
        FIFTEEN("Access Group Fifteen", PssPermission.GROUP_FIELDS_VIEW_15,
                SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_15),
        SIXTEEN("Access Group Sixteen", PssPermission.GROUP_FIELDS_VIEW_16,
                SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_16),
        SEVENTEEN("Access Group Seventeen", PssPermission.GROUP_FIELDS_VIEW_17,
                SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_17),
        EIGHTEEN("Access Group Eighteen", PssPermission.GROUP_FIELDS_VIEW_18,
                SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_18),
        NINETEEN("Access Group Nineteen", PssPermission.GROUP_FIELDS_VIEW_19,
                SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_19),
        TWENTY("Access Group Twenty", PssPermission.GROUP_FIELDS_VIEW_20,
                SpecificActionPermission.ActionType.GROUP_FIELDS_VIEW_20);

        /**
         * Readable label, returned by toString in place of the constant name.
         */
        public final String name;
        public final PssPermission viewPermission;
        public final SpecificActionPermission.ActionType viewAction;

        FieldPermGroup(String name, PssPermission viewPerm, SpecificActionPermission.ActionType viewAction) {
            // Checked only when the JVM runs with assertions enabled.
            assert viewAction != null;
            this.name = name;
            this.viewPermission = viewPerm;
            this.viewAction = viewAction;
        }

        /**
         * @param ordinal
         * @return FieldPermGroup at the given ordinal or null if it doesn't exist
         */
        public static FieldPermGroup fromOrdinal(int ordinal) {
            // Guards against out-of-range input instead of throwing; for example 0 gives PUBLIC,
            // 20 gives TWENTY, and -1 or 21 give null.
            if (ordinal >= 0 && ordinal < values().length) {
                return values()[ordinal];
            } else {
                return null;
            }

        }

        @Override
        public String toString() { return this.name; }
    }

    /**
     * Implemented by fields whose value is computed from an expression, which they expose as a
     * string.
     */
    public interface ComputedExpressionField {
        String getComputeExpression();
    }

    /**
     * Wraps an int in which bit n set means the group whose ordinal is n may see the field; for
     * example mask 5 (binary 101) allows PUBLIC and TWO.
     */
    public static class CustomFieldGroupPermissionSet {
        // One bit per FieldPermGroup, indexed by ordinal
        private int mask;

        public CustomFieldGroupPermissionSet(int mask) {
            this.mask = mask;
        }

        public int getMask() { return this.mask; }

        /**
         * 
         * @param permissionGroup
         * @return true if the field is allowed to be seen by permission group
         */
        boolean hasPermissionForGroup(FieldPermGroup permissionGroup) {
            // Shifts 1 left by the ordinal and tests that bit; for THREE, ordinal 3, the test bit
            // is 8.
            return (mask & (1 << permissionGroup.ordinal())) != 0;
        }

        /**
         * Convenience method for setting the mask from a set of permission groups
         * 
         * @param permGroups the set of permission groups that should be set on
         */
        public void setPermGroups(EnumSet<FieldPermGroup> permGroups) {
            // Clearing first makes the result depend only on the given set, so groups not in the
            // set are switched off and an empty set gives 0.
            mask = 0;
            for (FieldPermGroup permGroup: permGroups) {
                mask |= (1 << permGroup.ordinal());
            }
        }

        /**
         * Convenience method that returns an EnumSet of all of the permission groups that
         * are present in a field permission mask.
         * 
         * @return An EnumSet of all the FieldPermGroups that are in the field's permission mask
         */
        public EnumSet<FieldPermGroup> getPermGroups() {
            // Walks every group in ordinal order, so bits above 20 in the mask are ignored and
            // never appear in the result.
            EnumSet<FieldPermGroup> allowedPermissions = EnumSet.noneOf(FieldPermGroup.class);
            for (FieldPermGroup permissionGroup : FieldPermGroup.values()) {
                if (hasPermissionForGroup(permissionGroup))
                    allowedPermissions.add(permissionGroup);
            }
            return allowedPermissions;
        }
    }

    /**
     * Machine name; getFullName starts with it and getLabel falls back to it when no label or
     * display name is set.
     */
    @AuditIdentifier
    private String name;

    /**
     * Plain display name, kept alongside the localised labels in config; setDisplayName(String,
     * CFLocale) updates both.
     */
    private String displayName;

    /**
     * Persisted as column list_position through the getter's mapping.
     */
    private int index;
    private boolean mandatory;
    /**
     * A zero timeout is stored as null by updateTimeout; getTimeoutSafe turns null back into 0 for
     * readers.
     */
    private Integer timeout;
    private Variant defaultValue; // default for actual value type
    private boolean deleted;
    /**
     * Starts as an empty list in the full constructor but stays null after the no-argument
     * constructor, which is why getConditionCount and copyFrom check for null.
     */
    private List<CustomFieldCondition> conditions;
    private CustomFieldValidator validator;
    private CustomFieldFieldType fieldType;
    private CustomFieldPurpose purpose;

    /**
     * -1 means the field is not placed in that layout; showInTables tests only the small, medium
     * and wide indexes, not the mobile one.
     */
    private int orderIndexSmall = -1;
    private int orderIndexMedium = -1;
    private int orderIndexWide = -1;
    private int orderIndexMobileApp = -1;

    private FieldColumnWidth columnWidth;
    private boolean genericSearchable;
    private boolean showSearchField;
    /**
     * Defaults to PUBLIC in the full constructor.
     */
    private FieldPermGroup permissionGroup;
    private boolean showInSummary;
    /**
     * Holds the localised label map and the list of allowed values read by the list accessors
     * below.
     */
    private CustomFieldConfig config;
    private boolean showInIncidentEditor;
    private boolean showInTranscriptEditor;
    private boolean isEventTag;
    private boolean isEventCategory;
    private FieldInputType inputType;
    private boolean alwaysShow;

    /**
     * No-argument constructor for Hibernate; fields keep Java defaults, except the order indexes,
     * which are initialised to -1.
     */
    protected CustomField() {
    }

    /**
     * Takes the core settings as arguments; every display flag starts false except showInSummary,
     * the group is PUBLIC, the input type is null and the display name stays unset.
     */
    protected CustomField(CustomFieldFieldType type, CustomFieldPurpose purpose,
            String name, int index, boolean mandatory, Integer timeout, Variant defaultValue, int orderIndexSmall,
            int orderIndexMedium, int orderIndexWide, FieldColumnWidth columnWidth, CustomFieldConfig config) {
        this.fieldType = type;
        this.purpose = purpose;
        this.name = name;
        this.index = index;
        this.mandatory = mandatory;
        // Goes through updateTimeout so that a timeout of 0 is stored as null from the start.
        this.updateTimeout(timeout);
        this.defaultValue = defaultValue;
        // Gives each new field its own empty list, so conditions can be added without a null
        // check.
        this.conditions = new ArrayList<>();
        this.orderIndexSmall = orderIndexSmall;
        this.orderIndexMedium = orderIndexMedium;
        this.orderIndexWide = orderIndexWide;
        this.columnWidth = columnWidth;
        this.config = config;
        this.genericSearchable = false;
        this.showSearchField = false;
        // Any new field is visible to the public group until a narrower group is chosen.
        this.permissionGroup = FieldPermGroup.PUBLIC;
        this.showInSummary = true;
        this.alwaysShow = false;
        this.showInIncidentEditor = false;
        this.showInTranscriptEditor = false;
        this.isEventTag = false;
        this.inputType = null;
        this.isEventCategory = false;
    }

    @Override
    public String toString() {
        // Produces the simple class name followed by getFullName in brackets, for example
        // "<SimpleName>[prio ('Priority')]" for name "prio" and display name "Priority".
        return this.getClass().getSimpleName() + "[" + getFullName() + "]";
    }

    /**
     * Generally copies visible attributes of datatype. Doesn't copy id.
     * 
     * @param src
     */
    @Transient
    public void copyFrom(CustomField src) {
        // A null source is only caught here when assertions are enabled; otherwise the next line
        // fails with a NullPointerException.
        assert src != null : "CopyFrom cannot be called on null field!";

        // Copying across value types is refused because the default value and config only make
        // sense for the source's own value type.
        if (src.getValueType() != this.getValueType()) {
            throw new IllegalArgumentException(
                    "copyFrom called with wrong value type - my value type=" + this.getValueType() + ", src type=" + src.getValueType());
        }

        // Purpose is not among the copied attributes, so the target keeps its own purpose.
        this.setFieldType(src.getFieldType());
        this.setName(src.getName());
        this.setDisplayName(src.getDisplayName());
        this.setIndex(src.getIndex());
        this.setMandatory(src.isMandatory());
        // Uses updateTimeout rather than the deprecated setter, so a source timeout of 0 is stored
        // as null.
        this.updateTimeout(src.getTimeout());
        this.setDefaultValue(src.getDefaultValue());
        this.setDeleted(src.isDeleted());
        // copy the condition list rather than sharing it
        List<CustomFieldCondition> srcConditions = src.getConditions();
        // The new list holds the same condition objects as the source, so only adding or removing
        // entries is independent between the two fields.
        this.setConditions(srcConditions == null ? null : new ArrayList<CustomFieldCondition>(srcConditions));
        this.setOrderIndexSmall(src.getOrderIndexSmall());
        this.setOrderIndexMedium(src.getOrderIndexMedium());
        this.setOrderIndexWide(src.getOrderIndexWide());
        this.setOrderIndexCompanionApp(src.getOrderIndexCompanionApp());
        this.setColumnWidth(src.getColumnWidth());
        this.setGenericSearchable(src.getGenericSearchable());
        this.setShowSearchField(src.getShowSearchField());
        this.setPermissionGroup(src.getPermissionGroup());
        this.setShowInSummary(src.getShowInSummary());
        this.setAlwaysShow(src.getAlwaysShow());
        this.setShowInIncidentEditor(src.getShowInIncidentEditor());
        this.setShowInTranscriptEditor(src.getShowInTranscriptEditor());
        // The config object is assigned by reference, not copied, so setListConfig,
        // setConfigWithLocales or setDisplayName(String, CFLocale) on either field later changes
        // both. The validator is shared the same way.
        this.setConfig(src.getConfig());
        this.setValidator(src.getValidator());
        this.setIsEventTag(src.getIsEventTag());
        this.setIsEventCategory(src.getIsEventCategory());
        this.setInputType(src.getInputType());
    }

    /**
     * Bean validation rejects a field saved without a field type.
     */
    @NotNull
    public CustomFieldFieldType getFieldType() { return fieldType; }

    public void setFieldType(CustomFieldFieldType fieldType) { this.fieldType = fieldType; }

    /*
     * The "machine" name of the field.
     */
    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    /**
     * Display names are stored as CLOBs, like the machine name.
     */
    @JdbcTypeCode(Types.CLOB)
    public String getDisplayName() { return displayName; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    // Set the display name and add to config
    @Transient
    public void setDisplayName(String displayName, CFLocale locale) {
        // Creates the config and its label map on first use, so a field with no config can still
        // receive a localised name.
        CustomFieldConfig config = this.getConfig();
        if (config == null) {
            config = new CustomFieldConfig();
            this.setConfig(config);
        }

        if (config.labels == null) {
            config.labels = new HashMap<>();
        }

        // The label is stored under the locale's server key, and a null name is stored as an empty
        // string, while the plain displayName field below receives the original value, null
        // included.
        config.labels.put(locale.getServerLocale(), displayName == null ? "" : displayName);

        this.setDisplayName(displayName);
    }

    @Transient
    public String getLabel(CFLocale locale) {
        // Resolves in three steps: the best localised label from config, then the plain display
        // name, then the machine name when the result is still empty.
        String label = null;
        if (config != null && config.labels != null) {
            label = config.findBestLabelForLocale(locale);
        }
        if (label == null) {
            label = getDisplayName();
        }
        return StringUtil.defaultIfEmpty(label, getName());
    }

    /**
     * @return Field Name and Display Name
     */
    @Transient
    public String getFullName() {
        // Appends the display name only when it is non-empty and differs from the machine name;
        // "prio" with display "Priority" gives "prio ('Priority')", while an equal or empty
        // display name gives just "prio".
        String fullName = getName();
        String dName = getDisplayName();
        if (StringUtil.isNotEmpty(dName) && !getName().equals(dName)) {
            fullName += " ('" + dName + "')";
        }
        return fullName;
    }

    /**
     * The position is persisted as list_position and may not be null.
     */
    @Column(nullable = false, name = "list_position")
    public int getIndex() { return index; }

    public void setIndex(int index) { this.index = index; }

    public boolean isMandatory() { return mandatory; }

    public void setMandatory(boolean mandatory) { this.mandatory = mandatory; }

    /**
     * Nullable because a zero timeout is represented as null.
     */
    @Column(nullable = true)
    public Integer getTimeout() { return timeout; }

    /**
     * call updateTimeout with 0 to set null
     * 
     * @param timeout
     */
    @Deprecated
    public void setTimeout(Integer timeout) { this.timeout = timeout; }

    /**
     * Maps a missing timeout to 0, the same value updateTimeout turns into null.
     */
    @Transient
    public int getTimeoutSafe() { return getTimeout() == null ? 0 : getTimeout(); }

    /**
     * Abstraction over setter; a timeout of 0 is stored as null
     * 
     * @param timeout
     */
    @Transient
    public void updateTimeout(Integer timeout) { setTimeout(ObjectUtil.areEqual(timeout, 0) ? null : timeout); }

    /**
     * The embedded Variant's text, date, timestamp and bool attributes are mapped to columns
     * prefixed default_value_, so they get distinct column names in the shared table.
     */
    @AttributeOverrides({
            @AttributeOverride(name = "text", column = @Column(name = "default_value_text")),
            @AttributeOverride(name = "date", column = @Column(name = "default_value_date")),
            @AttributeOverride(name = "timestamp", column = @Column(name = "default_value_timestamp")),
            @AttributeOverride(name = "bool", column = @Column(name = "default_value_bool")) })
    public Variant getDefaultValue() { return defaultValue; }

    public void setDefaultValue(Variant defaultValue) { this.defaultValue = defaultValue; }

    public CustomFieldPurpose getPurpose() { return purpose; }

    public void setPurpose(CustomFieldPurpose purpose) { this.purpose = purpose; }

    public boolean isDeleted() { return deleted; }

    public void setDeleted(boolean deleted) { this.deleted = deleted; }

    /**
     * @return The validator for this field
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "validator_id", nullable = true)
    public CustomFieldValidator getValidator() { return validator; }

    /**
     * Sets the validator for this field.
     * 
     * @param validator The validator to set
     */
    public void setValidator(CustomFieldValidator validator) { this.validator = validator; }

    /**
     * @return list of conditions
     */
    @ElementCollection(fetch = FetchType.LAZY)
    @JoinTable(joinColumns = {@JoinColumn(name = "customField")})
    public List<CustomFieldCondition> getConditions() { return conditions; }

    /**
     * Stores the given list itself; copyFrom passes a fresh copy instead.
     */
    public void setConditions(List<CustomFieldCondition> conditions) { this.conditions = conditions; }

    /**
     * @return small order index
     */
    public int getOrderIndexSmall() { return orderIndexSmall; }

    public void setOrderIndexSmall(int index) { this.orderIndexSmall = index; }

    /**
     * @return medium order index
     */
    public int getOrderIndexMedium() { return orderIndexMedium; }

    public void setOrderIndexMedium(int index) { this.orderIndexMedium = index; }

    /**
     * @return wide order index
     */
    public int getOrderIndexWide() { return orderIndexWide; }

    public void setOrderIndexWide(int index) { this.orderIndexWide = index; }

    /**
     * This getter and setter read and write orderIndexMobileApp. copyFrom copies the value, but
     * showInTables does not consider it.
     */
    public int getOrderIndexCompanionApp() { return orderIndexMobileApp; }

    public void setOrderIndexCompanionApp(int orderIndexCompanionApp) {
        this.orderIndexMobileApp = orderIndexCompanionApp;
    }

    /**
     * @return True if any of the order indexes are not -1 (i.e. it should be shown in a table)
     */
    @Transient
    public boolean showInTables() { return getOrderIndexWide() != -1 || getOrderIndexMedium() != -1 || getOrderIndexSmall() != -1; }

    /**
     * @return column width
     */
    @Column(nullable = false)
    public FieldColumnWidth getColumnWidth() { return columnWidth; }

    /**
     * The mapped column is non-nullable, so a width must be set before the field is persisted.
     */
    public void setColumnWidth(FieldColumnWidth width) { this.columnWidth = width; }

    /**
     * @return true if this field is generic searchable
     */
    public boolean getGenericSearchable() {
        return genericSearchable;
    }

    public void setGenericSearchable(boolean searchable) { this.genericSearchable = searchable; }

    /**
     * @return true if a search field is shown for this field
     */
    public boolean getShowSearchField() { return showSearchField; }

    public void setShowSearchField(boolean showSearchField) { this.showSearchField = showSearchField; }

    /**
     * @return permission group
     */
    @Column(nullable = false)
    public FieldPermGroup getPermissionGroup() { return permissionGroup; }

    /**
     * The mapped column is non-nullable; the full constructor starts this at PUBLIC.
     */
    public void setPermissionGroup(FieldPermGroup permGroup) { this.permissionGroup = permGroup; }

    /**
     * @return showInSummary
     */
    public boolean getShowInSummary() { return showInSummary; }

    public void setShowInSummary(boolean showInSummary) { this.showInSummary = showInSummary; }

    public boolean getAlwaysShow() { return alwaysShow; }

    public void setAlwaysShow(boolean alwaysShow) { this.alwaysShow = alwaysShow; }

    /**
     * @return showInIncidentEditor
     */
    public boolean getShowInIncidentEditor() { return showInIncidentEditor; }

    public void setShowInIncidentEditor(boolean showInIncidentEditor) { this.showInIncidentEditor = showInIncidentEditor; }

    /**
     * @return showInTranscriptEditor
     */
    public boolean getShowInTranscriptEditor() { return showInTranscriptEditor; }

    public void setShowInTranscriptEditor(boolean showInTranscriptEditor) { this.showInTranscriptEditor = showInTranscriptEditor; }

    /**
     * @return isEventTag
     */
    public boolean getIsEventTag() { return isEventTag; }

    public void setIsEventTag(boolean isEventTag) { this.isEventTag = isEventTag; }

    /**
     * @return isEventCategory
     */
    public boolean getIsEventCategory() { return isEventCategory; }

    public void setIsEventCategory(boolean isEventCategory) { this.isEventCategory = isEventCategory; }

    /**
     * @return Input type, or null if none is set
     */
    public FieldInputType getInputType() { return inputType; }

    public void setInputType(FieldInputType inputType) { this.inputType = inputType; }

    /**
     * @return true if incident deletion field
     */
    @Transient
    public boolean isIncidentDeletionField() {
        // True only for the INCIDENT_DELETE purpose.
        return (purpose == CustomFieldPurpose.INCIDENT_DELETE);
    }

    /**
     * @return Number of conditions
     */
    @Transient
    public int getConditionCount() {
        // A null list counts as zero conditions, which happens after the no-argument constructor.
        List<CustomFieldCondition> conds = getConditions();
        return (conds == null) ? 0 : conds.size();
    }

    /**
     * The base class always allows the mandatory flag to be set; subclasses can override this to
     * refuse it.
     */
    @Transient
    public boolean isMandatorySettable() { return true; }

    /**
     * The base class has no extra description and returns null; callers must handle null.
     */
    @Transient
    public String getDetailDescription(CFLocale locale) { return null; }

    /**
     * Template around doAccess: the visitor is always told before and after a visit. The method is
     * final so subclasses cannot skip these calls, and if doAccess throws, afterVisit is not
     * called.
     */
    public final void access(CustomFieldVisitor visitor) {
        visitor.beforeVisit();
        doAccess(visitor);
        visitor.afterVisit();
    }

    /**
     * Each subclass calls the visitor method that matches its own type.
     */
    protected abstract void doAccess(CustomFieldVisitor visitor);

    /**
     * Each subclass formats a value of its own type for display in the given locale.
     */
    public abstract String toString(Variant v, CFLocale locale);

    /**
     * @return Corresponding value type
     */
    @Transient
    public abstract CustomFieldValueType getValueType();

    /**
     * @return Textual description of value type
     */
    @Transient
    public abstract String getValueTypeDescription();

    /**
     * Orders fields by persistent id, so both fields must have been saved; the assertion checks
     * this only for the receiver and only with assertions enabled.
     */
    @Override
    public int compareTo(CustomField o) {
        assert(!isTransient());
        return this.getId().compareTo(o.getId());
    }

    public boolean areEqual(Variant v1, Variant v2) {
        // Both values are first converted to this field's value type through Variant.getAs, then
        // compared with ObjectUtil.areEqual, so equality is judged on the form the field's type
        // uses.
        return ObjectUtil.areEqual(Variant.getAs(getValueType(), v1), Variant.getAs(getValueType(), v2));
    }

    public boolean isEmpty(Variant value) {
        // A null value is empty; otherwise a value is empty only when its text is empty and its
        // date, timestamp and bool are all null, so a value holding only bool false is not empty.
        if (value == null) {
            return true;
        }
        return (StringUtil.isEmpty(value.getText()) && value.getDate() == null && value.getTimestamp() == null && value.getBool() == null);
    }

    /**
     * @return <code>true</code> if the field type isn't USER_DEFINED, <code>false</code> otherwise
     */
    @Transient
    public boolean isDerived() {
        // True for every field type except USER_DEFINED, meaning the value comes from the system
        // rather than from user input.
        return getFieldType() != CustomFieldFieldType.USER_DEFINED;
    }

    /**
     * @return <code>true</code> if the field type isn't USER_DEFINED or the field is an event category
     */
    @Transient
    public boolean isProtected() {
        // Event-category fields are protected even when user defined.
        return isDerived() || this.getIsEventCategory();
    }

    @Transient
    public boolean isComputed() {
        // Matches only COMPUTED; isComputedExpression below also accepts COMPUTED_AUTO_DELETE.
        return getValueType() == CustomFieldValueType.COMPUTED;
    }

    @Transient
    public boolean isComputedAutoDelete() {
        return getValueType() == CustomFieldValueType.COMPUTED_AUTO_DELETE;
    }

    @Transient
    public boolean isComputedExpression() { return this.isComputed() || this.isComputedAutoDelete(); }

    @Transient
    public boolean isBoolean() {
        return getValueType() == CustomFieldValueType.BOOL;
    }

    @Transient
    public boolean isText() {
        return getValueType() == CustomFieldValueType.TEXT;
    }

    @Transient
    public boolean isTextList() {
        return getValueType() == CustomFieldValueType.TEXT_LIST;
    }

    @Transient
    public boolean isEnumeration() {
        return getValueType() == CustomFieldValueType.ENUMERATION;
    }

    @Transient
    public boolean isTagList() {
        return getValueType() == CustomFieldValueType.TAG_LIST;
    }

    /**
     * Returns key-value pairs for the specified custom fields and their corresponding "value" pairs. This is in the form of string pairs for formatting purposes.
     * This is useful for displaying the values in some way (to a user or as a final format string for an exported file)
     * 
     * @param customFields The key is the field, the value is the value pair (written as v1-v2).
     * @param uiBundle     The UI bundle to format the dates and timestamps with.
     * @return The key-value pairs in the iteration order of the input map
     */
    public static Map<String, String> customFieldsToString(Map<CustomField, Variant.Pair> customFields,
            UiBundle.Accessor uiBundle) {
        // LinkedHashMap keeps the input's iteration order. Keys are display names, so two fields
        // sharing one display name collapse into one entry holding the later value.
        Map<String, String> keyValues = new LinkedHashMap<>();
        for (Map.Entry<CustomField, Variant.Pair> entry : customFields.entrySet()) {
            CustomField field = entry.getKey();
            Variant.Pair pair = entry.getValue();
            Variant v1 = pair.v1;
            Variant v2 = pair.v2;
            StringBuilder sb = new StringBuilder();
            // Every non-null part of v1 is appended in the fixed order bool, text, date,
            // timestamp, with no separator between parts.
            if (v1 != null) {
                if (v1.getBool() != null) {
                    sb.append(v1.getBool());
                }
                if (v1.getText() != null) {
                    sb.append(v1.getText());
                }
                if (v1.getDate() != null) {
                    sb.append(uiBundle.formatDate(v1.getDate()));
                }
                if (v1.getTimestamp() != null) {
                    sb.append(uiBundle.formatLongDateTimeSecs(v1.getTimestamp()));
                }
            }
            // The dash is written only when v2 exists; v1 text "3" and v2 text "7" give "3-7",
            // while a null v1 with a v2 date gives "-" followed by the formatted date.
            if (v2 != null) {
                sb.append("-");
                if (v2.getBool() != null) {
                    sb.append(v2.getBool());
                }
                if (v2.getText() != null) {
                    sb.append(v2.getText());
                }
                if (v2.getDate() != null) {
                    sb.append(uiBundle.formatDate(v2.getDate()));
                }
                if (v2.getTimestamp() != null) {
                    sb.append(uiBundle.formatLongDateTimeSecs(v2.getTimestamp()));
                }
            }
            // The key is the display name, not the machine name, so a field without a display name
            // is stored under a null key.
            keyValues.put(field.getDisplayName(), sb.toString());
        }
        return keyValues;
    }

    /**
     * The whole config is persisted through a custom Hibernate user type rather than as separate
     * columns.
     */
    @Type(CustomFieldConfig.CustomFieldConfigUserType.class)
    public CustomFieldConfig getConfig() { return config; }

    public void setConfig(CustomFieldConfig config) { this.config = config; }

    /**
     * Narrows the superclass clone result to CustomField so callers need no cast.
     */
    @Override
    public CustomField clone() throws CloneNotSupportedException {
        return (CustomField) super.clone();
    }

    /**
     * Custom Fields, dependent on their combinations of field type and purpose, have a cardinality.
     * 
     * @return cardinality
     */
    @Transient
    public CustomFieldCardinality getFieldCardinality() {
        // Recomputed on every call from the current field type, purpose and event flags, so
        // changing any of them changes the cardinality immediately.
        return CustomFieldCardinality.getCardinality(getFieldType(), getPurpose(), getIsEventTag(),
                getIsEventCategory());
    }

    @Transient
    public List<CustomFieldValueConfig> getListConfig() {
        // Returns the live list held in config, not a copy, or null when there is no config;
        // copyOfListConfig returns a copy instead.
        CustomFieldConfig config = getConfig();

        if (config == null) {
            return null;
        }

        return config.values;
    }

    @Transient
    public void setConfigWithLocales(Map<String, String> localisedLabels) {
        // A missing config is created here and attached by the setConfig call at the end.
        CustomFieldConfig config = getConfig();

        if (config == null) {
            config = new CustomFieldConfig();
        }

        // The labels become a copy of the given map, or an empty map for null, so later changes to
        // the caller's map do not reach the field.
        config.labels = (localisedLabels == null) ? new HashMap<String, String>() : new HashMap<>(localisedLabels);
        // Any existing allowed values are discarded, so call setListConfig after this method, not
        // before.
        config.values = new ArrayList<>();
        setConfig(config);
    }

    @Transient
    public void setListConfig(List<CustomFieldValueConfig> newListConfig) {
        // When there is no config yet, one is created with a label map seeded as
        // DEFAULT_FIELD_LOCALE mapped to the machine name, so the field still has a label.
        CustomFieldConfig config = getConfig();

        if (config == null) {
            config = new CustomFieldConfig();
            config.labels = new HashMap<>();
            config.labels.put(DEFAULT_FIELD_LOCALE, getName());
            this.setConfig(config);
        }

        // The value list is replaced by a new list holding the given entries, so later changes to
        // the caller's list do not reach the config; null gives an empty list.
        config.values = new ArrayList<>();
        if (newListConfig != null) {
            config.values.addAll(newListConfig);
        }
    }

    @Transient
    public List<CustomFieldValueConfig> copyOfListConfig() {
        // Each entry is duplicated through CustomFieldValueConfig.copyOf, so callers can edit the
        // result without touching the config; no config gives an empty list.
        List<CustomFieldValueConfig> listConfig = getListConfig();

        if (listConfig == null) {
            return new ArrayList<>();
        }

        return listConfig.stream()
                .map(CustomFieldValueConfig::copyOf)
                .collect(Collectors.toList());
    }

    /**
     * Get a copy of the user-defined display name labels. This may be null if none have been set. 
     * Note, to get the best localised label you would call {@link #getLabel(CFLocale)}
     * @return A new copy of the user-defined display name labels
     */
    @Transient
    public Map<String, String> getDisplayNameLabels() {
        // Haven't set the config (or labels) at all, so there is no display name set.
        return config == null || config.labels == null ? null : new HashMap<>(this.config.labels);
    }

    @Transient
    public List<String> getListValues() {
        // Collects the value id of each list entry in list order; no config gives an empty list
        // rather than null.
        List<CustomFieldValueConfig> listConfig = getListConfig();

        if (listConfig == null) {
            return new ArrayList<>();
        }

        List<String> listValues = new ArrayList<>();
        listConfig.forEach((c) -> {
            listValues.add(c.getValueId());
        });

        return listValues;
    }

    @Transient
    public List<String> getListValueLabels(CFLocale locale) {
        // Builds one label per entry for the given locale, in the same order as getListValues, so
        // equal positions describe the same value.
        List<CustomFieldValueConfig> listConfig = getListConfig();

        if (listConfig == null) {
            return new ArrayList<>();
        }

        List<String> listValues = new ArrayList<>();
        listConfig.forEach((c) -> {
            listValues.add(c.getValueLabel(locale));
        });

        return listValues;
    }

    @Transient
    public List<Boolean> getListValueCriticalities() {
        // One criticality flag per entry, in the same order as getListValues and
        // getListValueLabels.
        List<CustomFieldValueConfig> listConfig = getListConfig();

        if (listConfig == null) {
            return new ArrayList<>();
        }

        List<Boolean> listValues = new ArrayList<>();
        listConfig.forEach((c) -> {
            listValues.add(c.isValueCritical());
        });

        return listValues;
    }
}
