/*
 * Holds a custom field definition in the form JAXB reads and writes as a custom-field XML element.
 * The copying constructor takes the common settings from a CustomField, and a visitor fills in
 * only the settings that belong to that field's kind. valueAsString and valueFromString turn a
 * Variant into text and back, using the date and date-time patterns declared here, and the copying
 * constructor uses valueAsString for the default value. The nested adapter classes tie each
 * enum-typed element to JaxbUtil's enum adapter.
 */
package com.albenex.pss.manager.model.custom_fields.xml;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomBoolField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedField;
import com.albenex.pss.manager.model.custom_fields.CustomDateField;
import com.albenex.pss.manager.model.custom_fields.CustomEnumerationField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldCondition;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig;
import com.albenex.pss.manager.model.custom_fields.CustomFieldVisitor;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.manager.model.custom_fields.CustomTimestampField;
import com.albenex.pss.manager.model.custom_fields.CustomUrlField;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.xml.JaxbUtil;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An empty propOrder maps to an xs:all group, so child elements may appear in any order in the
 * XML.
 */
@XmlType(propOrder = {})
@XmlRootElement(name = "custom-field")
@SuppressWarnings("unused")
public class CustomFieldXml
{
	public static final String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
	// Shared by every instance for TIMESTAMP values in both directions; the pattern has no
	// milliseconds and no zone offset.
	public static final DateFormat DF_DATE_TIME = new DateUtil.ThreadsafeSimpleDateFormat(DATE_TIME_PATTERN);

	public static final String DATE_PATTERN = "yyyy-MM-dd";
	// Used for DATE values in both valueAsString and valueFromString, so written and parsed dates
	// share one shape.
	public static final DateTimeFormatter DF_DATE = DateTimeFormatter.ofPattern(DATE_PATTERN);

	@XmlElement(required = true, nillable = false)
	public String identifier;

	@XmlElement(name = "display-name")
	public String displayName;

	@XmlElement(defaultValue = "false")
	public Boolean deleted = false;

	// In JAXB, required mainly shapes a generated schema, and unmarshalling without validation
	// does not reject a missing element, so code reading this field should still allow for null.
	@XmlElement(required = true, nillable = false)
	@XmlJavaTypeAdapter(CustomFieldXmlFieldTypeAdapter.class)
	public CustomField.CustomFieldFieldType fieldType;

	@XmlElement(required = true, nillable = false)
	@XmlJavaTypeAdapter(CustomFieldXmlPurposeAdapter.class)
	public CustomField.CustomFieldPurpose purpose;

	@XmlElement(required = true, nillable = false)
	@XmlJavaTypeAdapter(CustomFieldXmlTypeAdapter.class)
	public CustomField.CustomFieldValueType valueType;

	@XmlElement(defaultValue = "false")
	public Boolean mandatory = false;



	@XmlElementWrapper(name = "locale-display-names")
	@XmlElement(name = "locale-display-name")
	public List<CustomFieldLocaleName> localisedDisplayName;

	@XmlElementWrapper(name = "locale-item-names")
	@XmlElement(name = "locale-item-name")
	public List<CustomFieldItemLocaleName> localisedItemDisplayNames;

	@XmlElement(defaultValue = "0")
	public Integer timeout = 0;

	@XmlElement( name = "default-value")
	public String defaultValue;

	// TEXT fields
	@XmlElement( name = "num-text-lines" )
	public Integer numTextLines;


	// validValues, validValueLabels and validValueCriticalities are all filled together by the
	// enumeration and tag-list visits, and each writes its items as "value" under its own wrapper.
	@XmlElementWrapper(name = "valid-values")
	@XmlElement(name = "value")
	public List<String> validValues;

	@XmlElementWrapper(name = "valid-value-labels")
	@XmlElement(name = "value")
	public List<String> validValueLabels;

	@XmlElementWrapper(name = "valid-value-criticalities")
	@XmlElement(name = "value")
	public List<Boolean> validValueCriticalities;

	// Date fields
	@XmlElement( name = "search-by-range", defaultValue = "false" )
	public Boolean searchByRange;


	// Computed fields
	@XmlElement( name = "expression", defaultValue = "" )
	public String expression;

	@XmlElement( name = "filter-expression", defaultValue = "" )
	public String filterExpression;

	@XmlElement( name = "date-expression", defaultValue = "" )
	public String dateExpression;

	@XmlElement( name = "as-url", defaultValue = "false" )
	public Boolean asUrl;

	@XmlElement( name = "url-display-text-expression", defaultValue = "" )
	public String urlDisplayTextExpression;

	// Conditions

	@XmlElementWrapper(name = "conditions")
	@XmlElement(name = "condition")
	public List<CustomFieldConditionXml> conditions;

	@XmlElement(required = false, nillable = true)
	public String validator;

	// The four order indexes are copied unchanged from the source and stay null when the source
	// has none, which leaves the element out.
	@XmlElement(required = false, name = "order-index-small")
	public Integer orderIndexSmall;

	@XmlElement(required = false, name = "order-index-medium")
	public Integer orderIndexMedium;

	@XmlElement(required = false, name = "order-index-wide")
	public Integer orderIndexWide;

	@XmlElement(required = false, name = "order-index-companion-app")
	public Integer orderIndexCompanionApp;

	@XmlElement(name = "column-width", required = true, nillable = false)
	@XmlJavaTypeAdapter(FieldColumnWidthXmlAdapter.class)
	public CustomField.FieldColumnWidth columnWidth;

	@XmlElement(name = "show-search-field", defaultValue = "false")
	public Boolean showSearchField;

	@XmlElement(name = "generic-searchable", defaultValue = "false")
	public Boolean genericSearchable;

	@XmlElement(name = "permission-group", defaultValue = "PUBLIC")
	@XmlJavaTypeAdapter(FieldPermGroupXmlAdapter.class)
	public CustomField.FieldPermGroup permissionGroup;

	@XmlElement(name = "show-in-summary")
	public Boolean showInSummary;

	@XmlElement(name = "show-in-incident-editor", defaultValue = "false")
	public Boolean showInIncidentEditor;

	@XmlElement(name = "show-in-transcript-editor", defaultValue = "false")
	public Boolean showInTranscriptEditor;

	@XmlElement(name = "is-event-tag", defaultValue = "false")
	public Boolean isEventTag;

	@XmlElement(name = "is-event-category", defaultValue = "false")
	public Boolean isEventCategory;

	@XmlElement(name = "input-type")
	@XmlJavaTypeAdapter(FieldInputTypeXmlAdapter.class)
	public CustomField.FieldInputType inputType;

	// Text length limits
	@XmlElement(name="max-text-length")
	public Integer maxTextLength;

	@XmlElement(name="max-text-items")
	public Integer maxTextItems;

	@XmlElement(name = "always-show")
	public Boolean alwaysShow;


	// JAXB unmarshalling goes through this no-argument constructor, so deleted, mandatory and
	// timeout keep their initial values of false, false and 0 when their elements are absent.
	public CustomFieldXml() { }
	public CustomFieldXml( CustomField src )
	{
		this.identifier = src.getName();
		this.displayName = src.getDisplayName();
		this.deleted = src.isDeleted();
		this.mandatory = src.isMandatory();
		this.timeout = src.getTimeoutSafe();
		this.valueType = src.getValueType();
		this.fieldType = src.getFieldType();
		// CC_VAULT is written as INCIDENT, and every other purpose is copied as it is.
		this.purpose = src.getPurpose() == CustomField.CustomFieldPurpose.CC_VAULT ? CustomField.CustomFieldPurpose.INCIDENT : src.getPurpose();
		this.isEventTag = src.getIsEventTag();
		this.isEventCategory	= src.getIsEventCategory();
		this.inputType = src.getInputType();

		// Locale aware names

		final CustomFieldConfig config = src.getConfig();
		// Without a config, both localised lists stay null and their wrapper elements are not
		// written.
		if( config != null )
		{
			if( config.labels != null )
			{
				// Builds one locale name per entry of the labels map, in the map's iteration
				// order.
				localisedDisplayName = config.labels.entrySet().stream().map( nameMapEntry -> new CustomFieldLocaleName( nameMapEntry.getKey(), nameMapEntry.getValue() ) ).collect( Collectors.toList() );
			}

			if( config.values != null )
			{
				// Builds one item entry per element of config.values, in list order. The labels
				// map of each element is streamed without a null check, so each one must be
				// non-null here.
				localisedItemDisplayNames = config.values.stream().map(
						customFieldValesMetaData -> new CustomFieldItemLocaleName( customFieldValesMetaData.labels.entrySet().stream().map( nameMapEntry -> new CustomFieldLocaleName( nameMapEntry.getKey(), nameMapEntry.getValue() ) ).collect( Collectors.toList() ) ) ).collect( Collectors.toList() );
			}
		}


		// Determine field-specific configuration
		src.access( new CustomFieldVisitor()
		{
			// Only the settings for the field's kind are set here. Bool, timestamp and URL fields
			// add nothing, so their kind-specific elements stay null and are left out.
			@Override
			public void visitCustomTextField( CustomTextField customTextField )
			{
				numTextLines = customTextField.getNumLines();
				maxTextLength = customTextField.getMaxLength();
			}

			@Override
			public void visitCustomTextListField( CustomTextListField customTextListField )
			{
				// Text-list fields write their length limit to the same max-text-length element
				// that plain text fields use.
				maxTextLength = customTextListField.getMaxLength();
				maxTextItems = customTextListField.getMaxItems();
			}

			@Override
			public void visitCustomBoolField( CustomBoolField customBoolField ) { }

			@Override
			public void visitCustomEnumerationField( CustomEnumerationField customEnumerationField )
			{
				validValues = customEnumerationField.getListValues();
				validValueLabels = customEnumerationField.getListValueLabels( null );
				validValueCriticalities = customEnumerationField.getListValueCriticalities();
			}

			@Override
			public void visitCustomDateField( CustomDateField customDateField )
			{
				searchByRange = customDateField.isSearchedByRange();
			}

			@Override
			public void visitCustomTimestampField( CustomTimestampField customTimestampField ) { }

			@Override
			public void visitCustomUrlField( CustomUrlField customUrlField ) { }

			@Override
			public void visitCustomComputedField( CustomComputedField customComputedField )
			{
				expression = customComputedField.getExpression();
				urlDisplayTextExpression = customComputedField.getUrlDisplayTextExpression();
				asUrl = customComputedField.getAsUrl();
			}

			@Override
			public void visitCustomComputedAutoDeleteField( CustomComputedAutoDeleteField field )
			{
				filterExpression = field.getFilterExpression();
				dateExpression = field.getDateExpression();
			}

			@Override
			public void visitCustomTagListField( CustomTagListField field )
			{
				// Tag lists fill the same three value lists as enumerations, so both kinds look
				// the same in XML apart from valueType.
				validValues = field.getListValues();
				validValueLabels = field.getListValueLabels( null );
				validValueCriticalities = field.getListValueCriticalities();
			}


		});

		// valueType was set earlier in this constructor, so this step must stay after that
		// assignment, or the conversion would switch on null.
		if( src.getDefaultValue() != null )
			defaultValue = valueAsString( src.getDefaultValue(), valueType );

		// With no conditions the list stays null, so no conditions wrapper is written.
		if( src.getConditionCount() != 0 )
		{
			conditions = new ArrayList<>();

			for( CustomFieldCondition condition : src.getConditions() )
			{
				conditions.add( new CustomFieldConditionXml( condition ) );
			}

			// Sorting relies on CustomFieldConditionXml's own ordering, so the XML lists
			// conditions in that order rather than in source order.
			Collections.sort( conditions );
		}

		// Only the validator's name is stored, not the validator object.
		if( src.getValidator() != null )
			validator = src.getValidator().getName();

		orderIndexSmall = src.getOrderIndexSmall();
		orderIndexMedium = src.getOrderIndexMedium();
		orderIndexWide = src.getOrderIndexWide();
		orderIndexCompanionApp = src.getOrderIndexCompanionApp();
		columnWidth = src.getColumnWidth();
		showSearchField = src.getShowSearchField();
		genericSearchable = src.getGenericSearchable();

		permissionGroup = src.getPermissionGroup();
		showInSummary = src.getShowInSummary();
		alwaysShow = src.getAlwaysShow();

		showInIncidentEditor = src.getShowInIncidentEditor();
		showInTranscriptEditor = src.getShowInTranscriptEditor();
	}

	// These boolean getters treat a missing or null element as false instead of failing when
	// unboxing.
	public boolean isMandatory()
	{
		return mandatory != null && mandatory;
	}

	public boolean isDeleted()
	{
		return deleted != null && deleted;
	}

	public boolean isSearchByRange()
	{
		return searchByRange != null && searchByRange;
	}

	public boolean isEventCategory()
	{
		return isEventCategory != null && isEventCategory;
	}
	public boolean isEventTag()
	{
		return isEventTag != null && isEventTag;
	}


	// Text-like kinds return the variant's text as it is, BOOL gives "true" or "false", DATE uses
	// the yyyy-MM-dd pattern and TIMESTAMP uses the date-time pattern. Every branch except BOOL
	// reads from value directly, so a null value works only for BOOL.
	public static String valueAsString( Variant value, CustomField.CustomFieldValueType type )
	{
		switch( type )
		{
			case URL:
			case TEXT:
			case COMPUTED:
			case COMPUTED_AUTO_DELETE:
			case ENUMERATION:
			case TAG_LIST:
			case TEXT_LIST:
				final String text = value.getText();
				// These asserts run only when assertions are enabled; otherwise a null text is
				// returned as null.
				assert text != null;
				return text;


			case BOOL:
				// A null variant and a variant whose bool is null both give "false".
				final Boolean bool = value != null ? value.getBool() : null;
				return bool == null ? "false" : bool.toString();

			case DATE:
				final LocalDate date = value.getDate();
				assert date != null;
				return DF_DATE.format( date );

			case TIMESTAMP:
				final Date ts = value.getTimestamp();
				assert ts != null;

				return DF_DATE_TIME.format( ts );

			// Adding a value type needs a case both here and in valueFromString, or both methods
			// throw for it.
			default:
				throw new UnsupportedOperationException( "Unsupported custom field type: " + type );
		}
	}

	public static Variant valueFromString( String value, CustomField.CustomFieldValueType type ) throws IllegalArgumentException
	{
		// Null input gives a null result. Any other input is trimmed first, so text values lose
		// leading and trailing whitespace.
		if( value == null ) return null;
		value = value.trim();

		switch( type )
		{
			case URL:
			case TEXT:
			case COMPUTED:
			case COMPUTED_AUTO_DELETE:
			case ENUMERATION:
			case TAG_LIST:
			case TEXT_LIST:
				return Variant.text( value );

			case BOOL:
				// Boolean.parseBoolean never throws and returns true only for "true" in any letter
				// case. For example, "yes", "1" and an empty string all give false.
				final boolean bool = Boolean.parseBoolean( value );
				return Variant.bool( bool );

			case DATE:
			{
				try
				{
					// A value that does not fit the yyyy-MM-dd pattern makes parse throw. The
					// exception is caught and replaced below with one that shows today's date as
					// an example of the format.
					LocalDate date = LocalDate.parse( value, DF_DATE );
					return Variant.date( date );
				}
				catch (DateTimeParseException e) { }


				throw new IllegalArgumentException(
						String.format( "Cannot parse '%s' as a date.  The value must be in the format '%s', e.g. '%s'",
								value, DATE_PATTERN, LocalDate.now().format( DF_DATE ) ) );
			}

			case TIMESTAMP:
			{
				try
				{
					// A ParseException is swallowed here, and the thrown IllegalArgumentException
					// instead shows the current time formatted as an example.
					Date ts = DF_DATE_TIME.parse( value );
					return Variant.timestamp( ts );
				}
				catch( ParseException ignore) { /* fall through to the exception below */ }

				throw new IllegalArgumentException(
						String.format( "Cannot parse '%s' as a date/time.  The value must be in the format '%s', e.g. '%s'",
								value, DATE_TIME_PATTERN, DF_DATE_TIME.format( new Date() ) ) );			}

			default:
				throw new UnsupportedOperationException( "Unsupported custom field type: " + type );
		}
	}


	// Each adapter only fixes the enum class for JaxbUtil's generic adapter. @XmlJavaTypeAdapter
	// creates adapters through a no-argument constructor, which is why each one is a separate
	// class.
	private static class CustomFieldXmlTypeAdapter extends JaxbUtil.CaseInsensitiveEnumAdapter<CustomField.CustomFieldValueType>
	{
		public CustomFieldXmlTypeAdapter()	{ super( CustomField.CustomFieldValueType.class );}
	}

	private static class CustomFieldXmlFieldTypeAdapter extends JaxbUtil.CaseInsensitiveEnumAdapter<CustomField.CustomFieldFieldType>
	{
		public CustomFieldXmlFieldTypeAdapter()	{ super( CustomField.CustomFieldFieldType.class );}
	}

	private static class CustomFieldXmlPurposeAdapter extends JaxbUtil.CaseInsensitiveEnumAdapter<CustomField.CustomFieldPurpose>
	{
		public CustomFieldXmlPurposeAdapter()	{ super( CustomField.CustomFieldPurpose.class );}
	}

	private static class FieldColumnWidthXmlAdapter extends JaxbUtil.CaseInsensitiveEnumAdapter<CustomField.FieldColumnWidth>
	{
		public FieldColumnWidthXmlAdapter()	{ super( CustomField.FieldColumnWidth.class );}
	}

	private static class FieldPermGroupXmlAdapter extends JaxbUtil.CaseInsensitiveEnumAdapter<CustomField.FieldPermGroup>
	{
		public FieldPermGroupXmlAdapter()	{ super( CustomField.FieldPermGroup.class );}
	}

	private static class FieldInputTypeXmlAdapter extends JaxbUtil.CaseInsensitiveEnumAdapter<CustomField.FieldInputType>
	{
		public FieldInputTypeXmlAdapter()	{ super( CustomField.FieldInputType.class );}
	}

	// Returns only the identifier, which is null for an instance made with the no-argument
	// constructor until it is set.
	@Override
	public String toString()
	{
		return identifier;
	}
}
