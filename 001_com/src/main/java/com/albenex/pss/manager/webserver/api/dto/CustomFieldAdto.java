/*
 * Builds the API view of one custom field definition, optionally with a current value for it. The
 * constructor delegates to processCustomField, which passes a CustomFieldVisitor to field.access
 * and fills a temporary object. In that visitor, beforeVisit copies the common properties, a
 * type-specific callback sets the type flags and type details, and afterVisit adds the default
 * value, conditions, layout order and summary flags. The constructor then copies the temporary
 * object into this one, routing most flags through ObjectUtil.trueOrNull. In summary-only mode it
 * leaves the editing-only properties unset. The nested CustomFieldOptionAdto carries the options
 * of dropdown and tag list fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomBoolField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedField;
import com.albenex.pss.manager.model.custom_fields.CustomDateField;
import com.albenex.pss.manager.model.custom_fields.CustomEnumerationField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldCondition;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig;
import com.albenex.pss.manager.model.custom_fields.CustomFieldValidator;
import com.albenex.pss.manager.model.custom_fields.CustomFieldValidatorType;
import com.albenex.pss.manager.model.custom_fields.CustomFieldVisitor;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.manager.model.custom_fields.CustomTimestampField;
import com.albenex.pss.manager.model.custom_fields.CustomUrlField;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Serialized under the root element name CustomIncidentFieldAdto, not the class name.
 */
@XmlRootElement(name = "CustomIncidentFieldAdto")
public class CustomFieldAdto {
	
	@Schema(description = "Unique Identifier")
	public long id;
	/**
	 * Like the other is* type flags, only ever set to true by a visitor callback and otherwise
	 * left null; a computed field can also set isText, isUrl, isBool, isDate or isTimestamp
	 * according to which kind of value it currently holds.
	 */
	@Schema(description = "Is custom field a text field")
	public Boolean isText;
	@Schema(description = "Is custom field a text list field")
	public Boolean isTextList;
	@Schema(description = "Is custom field a date field")
	public Boolean isDate;
	@Schema(description = "Is custom field a timestamp field")
	public Boolean isTimestamp;
	@Schema(description = "Is custom field a dropdown")
	public Boolean isEnumeration;
	@Schema(description = "Is custom field a checkbox")
	public Boolean isBool;
	@Schema(description = "Is custom field a input field for URLs")
	public Boolean isUrl;
	@Schema(description = "Is custom field a computed field")
	public Boolean isComputed;
	@Schema(description = "Is custom field a computed auto delete field")
	public Boolean isComputedAutoDelete;
	@Schema(description = "Is custom field a computed expression")
	public Boolean isComputedExpression;
	@Schema(description = "Is custom field a tag list")
	public Boolean isTagList;
	@Schema(description = "Name of custom field")
	public String name;
	@Schema(description = "Display name of custom field")
	public String displayName;
	@Schema(description = "Is custom field mandatory to complete")
	public Boolean mandatory;
	/**
	 * Comes from getTimeoutSafe and is only copied when the output is not summary-only.
	 */
	@Schema(description = "How long to wait before hiding field prompt, on supported interfaces (0 means 'Never')")
	public Integer timeout;
	@Schema(description = "Type of custom field")
	public CustomField.CustomFieldFieldType fieldType;
	@Schema(description = "Purpose of custom field")
	public CustomField.CustomFieldPurpose purpose;
	@Schema(description = "Is the custom field derived from another custom field", defaultValue = "false")
	public Boolean isDerived;
	@Schema(description = "Is the custom field protected from deletion", defaultValue = "false")
	public Boolean isProtected;
	/**
	 * Timestamp fields always set this to true, date fields take it from isSearchedByRange, and
	 * the other field types leave it unset.
	 */
	@Schema(description = "Filter custom field by range for timestamp or date fields")
	public Boolean filterByRange;
	/**
	 * Tag lists use the field's default tag value variant; every other type falls back to
	 * getDefaultValue in afterVisit.
	 */
	@Schema(implementation = VariantAdto.class, description = "Default value of the custom field")
	public VariantAdto defaultValue;
	@Schema(description = "Has the custom field been deleted")
	public Boolean deleted;
	/**
	 * Set only for plain text fields, alongside maxTextLength and inputType.
	 */
	@Schema(description = "Max number of lines for a custom text field")
	public Integer numTextLines;
	/**
	 * Filled for enumeration and tag list fields; it is an empty list when the field has no list
	 * config.
	 */
	@Schema(description = "List of option details (name, label, isCritical) for a dropdown list or a tag list")
	public List<CustomFieldOptionAdto> optionConfigs;
	/**
	 * The four validator properties stay null when the field has no validator.
	 */
	@Schema(description = "Type of the validator applied to this custom field")
	public CustomFieldValidatorType validatorType;
	@Schema(description = "Name of the validator applied to this custom field")
	public String validatorName;
	@Schema(description = "Pattern of the validator applied to this custom field")
	public String validatorPattern;
	@Schema(description = "Description of the validator applied to this custom field")
	public String validatorDescription;
	/**
	 * Copied only when the output is not summary-only.
	 */
	@Schema(description = "Permission group this custom field is part of")
	public CustomField.FieldPermGroup permissionGroup;
	/**
	 * Null when no value is passed in; text list fields build it with VariantAdto.forVariant
	 * instead of the VariantAdto constructor.
	 */
	@Schema(implementation = VariantAdto.class, description = "value of the custom field")
	public VariantAdto value;
	/**
	 * Derived from the passed value by CustomTagListField.getTagValues, for tag list fields only.
	 */
	@Schema(description = "List of tags values for tag list field")
	public String[] tagValues;
	@Schema(description = "Display text for url in a url custom field")
	public String urlDisplayText;
	/**
	 * Stays null, not empty, when the field has no conditions.
	 */
	@ArraySchema(schema = @Schema(implementation = CustomIncidentFieldConditionAdto.class, description = "List of conditions which apply to the custom field"))
	public List<CustomIncidentFieldConditionAdto> conditions;
	@Schema(description = "True if this field can be used as an Event Tag on supported devices")
	public Boolean isEventTag;
	@Schema(description = "The input display to use for this field, on devices that support it")
	public CustomField.FieldInputType inputType;
	@Schema(description = "True if this is the special 'Event Category' Event Tag field. Read-only.")
	public Boolean isEventCategory;
	/**
	 * Shared by text and text list fields; each sets it from its own getMaxLength.
	 */
	@Schema(description = "Max number of characters for a custom text or text list field")
	public Integer maxTextLength;
	@Schema(description = "Max number of items for a custom text list field")
	public Integer maxTextItems;
	
	// hidden 
	@Hidden
	public String expression;
	@Hidden
	public String urlDisplayTextExpression;
	@Hidden
	public Boolean asUrl;
	@Hidden
	public String autoDeleteFilterExpression;
	@Hidden
	public String autoDeleteDateExpression;
	/**
	 * A stored order index of -2 is replaced by the field name's position in the default summary
	 * layout for that width. For example, if the name is third in the NARROW list, this becomes 2.
	 */
	@Hidden
	public int orderIndexSmall;
	@Hidden
	public int orderIndexMedium;
	@Hidden
	public int orderIndexWide;
	@Hidden
	public int orderIndexCompanionApp;
	@Hidden
	public CustomField.FieldColumnWidth columnWidth;
	@Hidden
	public Boolean genericSearchable;
	/**
	 * The search and display flags below are read from the field in afterVisit.
	 */
	@Hidden
	public Boolean showSearchField;
	/**
	 * True only when the field's type is allowed in the summary and the field itself asks to be
	 * shown there.
	 */
	@Hidden
	public Boolean showInSummary;
	/**
	 * Requires showInSummary as well; the constructor additionally ANDs it with the computed
	 * showInSummary.
	 */
	@Hidden
	public Boolean alwaysShow;
	@Hidden
	public Boolean showInIncidentEditor;
	@Hidden
	public Boolean showInTranscriptEditor;
	/**
	 * Comes from CustomFields.canRead for the caller's visit when built through create or
	 * createProtected.
	 */
	@Hidden
	public Boolean canRead;
	/**
	 * Decided by CustomFieldsLogic from the field type alone; copied only in full output.
	 */
	@Hidden
	public Boolean allowedInSummary;
	/**
	 * The constructor derives this from the temporary object, which processCustomField never sets;
	 * createProtected then forces it to true.
	 */
	@Hidden
	public Boolean usedByDeletionPolicy;
	/**
	 * Labels of the field's display name, keyed as given by getDisplayNameLabels; copied only in
	 * full output.
	 */
	@Hidden
	public Map<String,String> localisedLabels;
	
	/**
	 * One selectable option of a dropdown or tag list field.
	 */
	public static class CustomFieldOptionAdto {
		public String value;
		public String label;
		public Boolean critical;
		public Map<String,String> localisedLabels;

		public CustomFieldOptionAdto() {
		}
		/**
		 * The label is resolved for the given locale. The full label map is copied into a new
		 * HashMap only when the output is not summary-only, so in summary-only mode
		 * localisedLabels stays null.
		 */
		public CustomFieldOptionAdto(CustomFieldConfig.CustomFieldValueConfig config, CFLocale locale, boolean isSummaryOnly) {
			this.value = config.getValueId();
			this.label = config.getValueLabel(locale);
			this.critical = config.isValueCritical();
			
			if (!isSummaryOnly) {
				this.localisedLabels = new HashMap<>(config.labels);
			}
		}

		/**
		 * Two options are equal when their value, label, localised labels and critical flag all
		 * match.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof CustomFieldOptionAdto)) {
				return false;
			}
			CustomFieldOptionAdto other = (CustomFieldOptionAdto)o;
			return StringUtil.areEqual(value, other.value)
					&& StringUtil.areEqual(label, other.label)
					&& ObjectUtil.areEqual(localisedLabels, other.localisedLabels)
					&& critical == other.critical;
		}
		
		/**
		 * Compact text that leaves out localisedLabels. For example, value A, label Alpha and
		 * critical true give "{ A, label='Alpha', critical=true }".
		 */
		public String toChangeString() {
			return String.format("{ %s, label='%s', critical=%s }", value, label, critical);
		}
		
		/**
		 * Joins the options with a bare comma inside square brackets; an empty list gives "[  ]"
		 * with two spaces.
		 */
		public static String toChangeString(List<CustomFieldOptionAdto> adtos) {
			return "[ " + adtos.stream().map(c -> c.toChangeString()).collect(Collectors.joining(",")) + " ]";
		}
		@Override
		public String toString() {
			return toChangeString();
		}
	}
	
	public CustomFieldAdto() {
	}

	/**
	 * Computes read permission from the visit, then builds the view through the main constructor.
	 */
	public static CustomFieldAdto create(CustomField field, PssVisit visit, Variant value, CFLocale locale, boolean summaryOnly) {
		return new CustomFieldAdto(field, CustomFields.canRead(field, visit), value, locale, summaryOnly);
	}

	/**
	 * Same as create, but marks the result as used by a deletion policy.
	 */
	public static CustomFieldAdto createProtected(CustomField field, PssVisit visit, Variant value, CFLocale locale, boolean summaryOnly) {
		CustomFieldAdto cf = new CustomFieldAdto(field, CustomFields.canRead(field, visit), value, locale, summaryOnly);
		cf.usedByDeletionPolicy = true;
		return cf;
	}
	
	/**
	 * Always builds the full, non-summary view.
	 */
	public CustomFieldAdto(CustomField field, boolean canRead, Variant value, CFLocale locale) {
		this(field, canRead, value, locale, false);
	}
	/**
	 * The visitor fills a separate object, and its values are then copied here field by field.
	 * Booleans that go through trueOrNull are normalised on the way. Any new property must be set
	 * in processCustomField and also copied here, or it will be lost.
	 */
	public CustomFieldAdto(CustomField field, boolean canRead, Variant value, CFLocale locale, boolean isSummaryOnly) {
		CustomFieldAdto tmpAdto = processCustomField(field, canRead, value, locale, isSummaryOnly);
		
		// now, copy over the fields for the Dto
		this.id = tmpAdto.id;
		this.name = tmpAdto.name;
		this.displayName = tmpAdto.displayName;
		this.fieldType = tmpAdto.fieldType;
		this.purpose = tmpAdto.purpose;
		this.value = tmpAdto.value;
		this.isText = tmpAdto.isText;
		this.numTextLines = tmpAdto.numTextLines;
        this.maxTextLength = tmpAdto.maxTextLength;
        this.maxTextItems = tmpAdto.maxTextItems;
        this.inputType = tmpAdto.inputType;
		this.isTextList = tmpAdto.isTextList;
		this.isEnumeration = tmpAdto.isEnumeration;
		this.optionConfigs = tmpAdto.optionConfigs;
		this.isDate = tmpAdto.isDate;
		this.isBool = tmpAdto.isBool;
		this.isUrl = tmpAdto.isUrl;
		this.isComputed = tmpAdto.isComputed;
		this.expression = tmpAdto.expression;
		this.isComputedAutoDelete = tmpAdto.isComputedAutoDelete;
		this.isComputedExpression = tmpAdto.isComputedExpression;
		this.isTagList = tmpAdto.isTagList;
		this.tagValues = tmpAdto.tagValues;
		this.defaultValue = tmpAdto.defaultValue;
		this.conditions = tmpAdto.conditions;
		this.columnWidth = tmpAdto.columnWidth;
		this.orderIndexSmall = tmpAdto.orderIndexSmall;
		this.orderIndexMedium = tmpAdto.orderIndexMedium;
		this.orderIndexWide = tmpAdto.orderIndexWide;
		this.validatorType = tmpAdto.validatorType;
		this.validatorName = tmpAdto.validatorName;
		this.validatorPattern = tmpAdto.validatorPattern;
		this.validatorDescription = tmpAdto.validatorDescription;
		this.mandatory = ObjectUtil.trueOrNull(tmpAdto.mandatory);
		this.isDerived = ObjectUtil.trueOrNull(tmpAdto.isDerived);
		this.deleted = ObjectUtil.trueOrNull(tmpAdto.deleted);
        this.isEventTag = ObjectUtil.trueOrNull(tmpAdto.isEventTag);
        this.isEventCategory = ObjectUtil.trueOrNull(tmpAdto.isEventCategory);
        this.isTimestamp = ObjectUtil.trueOrNull(tmpAdto.isTimestamp);
        this.filterByRange = ObjectUtil.trueOrNull(tmpAdto.filterByRange);
        this.canRead = ObjectUtil.trueOrNull(tmpAdto.canRead);
        this.showSearchField = ObjectUtil.trueOrNull(tmpAdto.showSearchField);
        this.showInSummary = ObjectUtil.trueOrNull(tmpAdto.showInSummary);
        // Both operands are set in afterVisit before this runs. For example, if a field asks to be
        // shown in the summary and always shown, but its type is not allowed in the summary,
        // showInSummary is false and so alwaysShow becomes false as well.
        this.alwaysShow = ObjectUtil.trueOrNull(tmpAdto.showInSummary && tmpAdto.alwaysShow);
        this.showInTranscriptEditor = ObjectUtil.trueOrNull(tmpAdto.showInTranscriptEditor);
        this.usedByDeletionPolicy = ObjectUtil.isTrue(tmpAdto.usedByDeletionPolicy);
        
        // In summary-only mode these properties are skipped, so they stay null, or 0 for
        // orderIndexCompanionApp.
        if(!isSummaryOnly) {
        	this.permissionGroup = tmpAdto.permissionGroup;
			this.timeout = tmpAdto.timeout;
			this.isProtected = tmpAdto.isProtected;
			this.localisedLabels = tmpAdto.localisedLabels;
	        this.asUrl = tmpAdto.asUrl;
	        this.autoDeleteFilterExpression = tmpAdto.autoDeleteFilterExpression;
	        this.urlDisplayTextExpression = tmpAdto.urlDisplayTextExpression;
	        this.autoDeleteDateExpression = tmpAdto.autoDeleteDateExpression;
	        this.genericSearchable = tmpAdto.genericSearchable;
	        this.allowedInSummary = tmpAdto.allowedInSummary;
	        this.showInIncidentEditor = tmpAdto.showInIncidentEditor;
	        this.orderIndexCompanionApp = tmpAdto.orderIndexCompanionApp;
        }
        
	}
	
    /**
     * Walks the field with a visitor and returns a temporary object holding every property,
     * including those the constructor later drops in summary-only mode.
     */
    private static CustomFieldAdto processCustomField(CustomField field, boolean canRead, Variant value, CFLocale locale, boolean isSummaryOnly) {
        CustomFieldAdto tmpAdto = new CustomFieldAdto();

        field.access(new CustomFieldVisitor() {
			// Set by the tag list callback so that afterVisit does not overwrite the tag-specific
			// default value.
			private boolean hasDefaultValue = false;

			// Fills the properties common to all field types, including a value built with the
			// VariantAdto constructor when one was passed.
			@Override
	        public void beforeVisit() {
				tmpAdto.id = field.getId();
				tmpAdto.name = field.getName();
		        tmpAdto.displayName = field.getLabel(locale);
		        tmpAdto.mandatory = field.isMandatory();
		        tmpAdto.timeout = field.getTimeoutSafe();
		        tmpAdto.fieldType = field.getFieldType();
		        tmpAdto.purpose = field.getPurpose();
		        tmpAdto.isDerived = field.isDerived();
		        tmpAdto.isProtected = field.isProtected();
		        tmpAdto.deleted = field.isDeleted();
		        tmpAdto.canRead = canRead;
		        tmpAdto.localisedLabels = field.getDisplayNameLabels();
		        tmpAdto.isEventTag = field.getIsEventTag();
		        tmpAdto.isEventCategory =  field.getIsEventCategory();
		        tmpAdto.value = value == null ? null : new VariantAdto(value);
		        tmpAdto.permissionGroup = field.getPermissionGroup();

		        CustomFieldValidator validator = field.getValidator();
				if (validator != null) {
					tmpAdto.validatorType = validator.getType();
					tmpAdto.validatorName = validator.getName();
					tmpAdto.validatorPattern = validator.getPattern();
					tmpAdto.validatorDescription = validator.getDescription();
				}
			}
			
	        @Override
	        public void visitCustomTimestampField(CustomTimestampField field) {
		        tmpAdto.isTimestamp = true;
		        tmpAdto.filterByRange = true;
	        }

	      @Override
	        public void visitCustomTextField(CustomTextField field) {
		        tmpAdto.isText = true;
		        tmpAdto.numTextLines = field.getNumLines();
                tmpAdto.maxTextLength = field.getMaxLength();
                tmpAdto.inputType = field.getInputType();
	        }
		  @Override
		  public void visitCustomTextListField(CustomTextListField field) {
			  tmpAdto.isTextList = true;
			  tmpAdto.maxTextLength = field.getMaxLength();
			  tmpAdto.maxTextItems = field.getMaxItems();
			  if (value != null) {
				  tmpAdto.value = VariantAdto.forVariant(value);
			  }
		  }
		  
	        @Override
	        public void visitCustomEnumerationField(CustomEnumerationField field) {
		        tmpAdto.isEnumeration = true;
		        tmpAdto.optionConfigs = toOptionAdtos(field, locale, isSummaryOnly);
	        }

	        @Override
	        public void visitCustomDateField(CustomDateField field) {
		        tmpAdto.isDate = true;
		        tmpAdto.filterByRange = field.isSearchedByRange();
	        }

	        @Override
	        public void visitCustomBoolField(CustomBoolField field) {
		        tmpAdto.isBool= true;
	        }

	        @Override
	        public void visitCustomUrlField(CustomUrlField field) {
		        tmpAdto.isUrl = true;
	        }

	        @Override
	        public void visitCustomComputedField(CustomComputedField field) {
		        tmpAdto.isComputed = tmpAdto.isComputedExpression = true;
		        tmpAdto.expression = field.getExpression();
		        tmpAdto.asUrl = field.getAsUrl();
		        tmpAdto.urlDisplayTextExpression = field.getUrlDisplayTextExpression();
		        if (value != null) {
		        	if (value.getBool() != null) {
		        		tmpAdto.isBool = true;
		        	}
		        	else if (value.getText() != null) {
		        		if (field.getAsUrl()) {
		        			tmpAdto.isUrl = field.getAsUrl();
		        		}
		        		else {
		        			tmpAdto.isText = true;
		        		}
		        	}
		        	else if (value.getDate() != null) {
		        		tmpAdto.isDate = true;
		        	}
		        	else if (value.getTimestamp() != null) {
		        		tmpAdto.isTimestamp = true;
		        	}
		        }
	        }

	        @Override
	        public void visitCustomComputedAutoDeleteField(CustomComputedAutoDeleteField field) {
		        tmpAdto.isComputedAutoDelete = tmpAdto.isComputedExpression = true;
		        tmpAdto.autoDeleteFilterExpression = field.getFilterExpression();
		        tmpAdto.autoDeleteDateExpression = field.getDateExpression();
		        if (value != null) {
		        	if (value.getTimestamp() != null) {
		        		tmpAdto.isTimestamp= true;
		        	}
		        	else if (value.getDate() != null) {
		        		tmpAdto.isDate = true;
		        	}
		        }
	        }
	        
	        @Override
	        public void visitCustomTagListField(CustomTagListField field) {
		        tmpAdto.isTagList = true;
		        tmpAdto.optionConfigs = toOptionAdtos(field, locale, isSummaryOnly);
		        tmpAdto.tagValues = CustomTagListField.getTagValues(value);
		        tmpAdto.defaultValue = VariantAdto.forVariant(field.getDefaultTagValueVariant());
		        hasDefaultValue = true;
	        }

			@Override
	        public void afterVisit() {
	            if (!hasDefaultValue) {
	            	tmpAdto.defaultValue = VariantAdto.forVariant(field.getDefaultValue());
	            }
	            // The list is only created when there are conditions, leaving conditions null
	            // otherwise.
	            if (field.getConditionCount() != 0) {
	                tmpAdto.conditions = new ArrayList<>();
	                for (CustomFieldCondition condition : field.getConditions()) {
	                    tmpAdto.conditions.add(new CustomIncidentFieldConditionAdto(condition, locale));
	                }
	            }
	            tmpAdto.columnWidth = field.getColumnWidth();
	            // A stored -2 means the field follows the built-in layout, so its position there
	            // is used instead.
	            tmpAdto.orderIndexSmall = field.getOrderIndexSmall() == -2 ? CustomFieldsLogic.DEFAULT_TABLE_SUMMARY_LAYOUT.get("NARROW").indexOf(field.getName()) : field.getOrderIndexSmall();
	            tmpAdto.orderIndexMedium = field.getOrderIndexMedium() == -2 ? CustomFieldsLogic.DEFAULT_TABLE_SUMMARY_LAYOUT.get("MEDIUM").indexOf(field.getName()) : field.getOrderIndexMedium();
	            tmpAdto.orderIndexWide = field.getOrderIndexWide() == -2 ? CustomFieldsLogic.DEFAULT_TABLE_SUMMARY_LAYOUT.get("WIDE").indexOf(field.getName()) : field.getOrderIndexWide();
	            tmpAdto.orderIndexCompanionApp = field.getOrderIndexCompanionApp();
	            tmpAdto.genericSearchable = field.getGenericSearchable();
	            tmpAdto.showSearchField = field.getShowSearchField();
	            // Computed before showInSummary, which depends on it.
	            tmpAdto.allowedInSummary = CustomFieldsLogic.isFieldAllowedInSummary(field.getFieldType());
	            tmpAdto.showInSummary = tmpAdto.allowedInSummary && field.getShowInSummary();
	            tmpAdto.alwaysShow = field.getShowInSummary() && field.getAlwaysShow();
	            tmpAdto.showInIncidentEditor = field.getShowInIncidentEditor();
	            tmpAdto.showInTranscriptEditor = field.getShowInTranscriptEditor();
	        }
	    });

        return tmpAdto;
    }
    
    /**
     * Maps the field's list config to option views; a null config yields a new empty list.
     */
    public static List<CustomFieldOptionAdto> toOptionAdtos(CustomField field, CFLocale locale, boolean isSummaryOnly) {
		List<CustomFieldConfig.CustomFieldValueConfig> listConfig = field.getListConfig();
		return listConfig == null ? new ArrayList<>() : listConfig.stream().map(c -> new CustomFieldOptionAdto(c, locale, isSummaryOnly)).collect(Collectors.toList());
	}
	
    /**
     * Returns the underlying Variant of value, or null when no value was set.
     */
    public Variant getVariant() {
    	return value == null ? null : value.getVariant();
    }
}
