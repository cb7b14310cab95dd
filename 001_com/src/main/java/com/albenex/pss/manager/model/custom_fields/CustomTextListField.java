/*
 * Defines the text-list custom field entity, discriminator "10", whose value is a list of strings
 * kept as JSON text inside a text Variant. The getVariant overloads encode a String array or a raw
 * string into that form, getTextListValues decodes it back, and getFilterValue builds a
 * one-element list from comma-separated search terms. All JSON work goes through one shared Gson
 * instance, and encoding or parsing errors are logged rather than thrown. The instance part adds
 * optional item and length limits and the usual CustomField overrides.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import java.util.Arrays;
import java.util.stream.Collectors;

@Entity
@DiscriminatorValue("10")
public class CustomTextListField extends CustomField {

	private static final long	serialVersionUID = -6828458951271014587L;
	
	private static final CustomFieldValueType VALUE_TYPE = CustomFieldValueType.TEXT_LIST;
	
	private static final Log LOG = Log.makeLog();
	/**
	 * Gson instances are thread-safe, so this single static instance serves every encode and
	 * decode call.
	 */
	private static final Gson GSON = MetadataGsonBuilder.createSimpleGson();
	
	/**
	 * Public default for callers; the constructor stores maxItems as given, null included.
	 */
	public static final int DEFAULT_MAX_ITEMS = 20;

	private Integer	maxLength;
	private Integer	maxItems;
	
	public CustomTextListField() {
		super();
	}

	public CustomTextListField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose, 
			String name, Integer maxLength, Integer maxItems, int index, boolean mandatory, Integer timeout, 
			String[] defaultValues, int orderIndexSmall, int orderIndexMedium, int orderIndexWide, FieldColumnWidth columnWidth) {
		super(fieldType, purpose, name, index, mandatory, timeout, getVariant(defaultValues),
				orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth, null);
		this.maxLength = maxLength;
		this.maxItems = maxItems;
	}

	@Override
	@Transient
	public void copyFrom(CustomField src) {
		super.copyFrom(src);
		// src must be a CustomTextListField, otherwise this cast throws ClassCastException.
		setMaxLength(((CustomTextListField)src).getMaxLength());
		setMaxItems(((CustomTextListField)src).getMaxItems());
	}
	
	public static Variant value(String v) {
		return v == null ? null : Variant.text(v);
	}
	
	public static String value(Variant v) {
		return v == null ? null : v.getText();
	}
	
	public Integer getMaxLength() {
		return maxLength;
	}
	
	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}

	public Integer getMaxItems() {
		return maxItems;
	}

	public void setMaxItems(Integer maxItems) {
		this.maxItems = maxItems;
	}

	@Override
	@Transient
	public String getValueTypeDescription() {
		return "TextList";
	}

	@Override
	public String toString(Variant v, CFLocale locale) {
		String s = value(v);
		// When the value came from getVariant, this text is the JSON encoding, so the result shows
		// the encoded list with line feeds turned into spaces, not the bare items.
		return s == null ? null : s.replace('\n', ' ');
	}

	@Override
	protected void doAccess(CustomFieldVisitor visitor) {
		visitor.visitCustomTextListField(this);		
	}

	@Override
	@Transient
	public CustomFieldValueType getValueType() {
		return VALUE_TYPE;
	}

	public static Variant getFilterValue(String textListValue) {
		textListValue = StringUtil.trimToNull(textListValue);
		if (textListValue == null) {
			return null;
		}
		// Example: "a, ,b" splits into "a", " ", "b"; trimming and dropping empties rejoins it as
		// "a,b".
		textListValue = Arrays.stream(textListValue.split(",")) 
				.map(String::trim)
				.filter(s -> !s.isEmpty())
				.collect(Collectors.joining(","));
		// Each term is wrapped in % and the whole stays a single list element, so "a,b" becomes a
		// one-element array holding "%a%,%b%".
		return getVariant(new String[] {"%" + textListValue.replace(",", "%,%") + "%"});
	}

	public static Variant getVariant(String textListValue) {
		String value = StringUtil.trimToNull(textListValue);
		String[] values = null;
		if (StringUtil.isNotEmpty(value)) {
			// Text starting with [ is read as a JSON string array; anything else becomes a
			// one-element array, so abc and ["abc"] encode the same.
			if (value.startsWith("[")) {
				try {
					values = GSON.fromJson(value, String[].class);
				} catch (Throwable t) {
					// A parse failure is only logged; values stays null and encoding still goes
					// ahead below.
					LOG.error("Error parsing textListValues from '%s'", value);
				}
			} else {
				values = new String[] { value };
			}
		}
		// Tests the untrimmed argument, so only a null input returns null; blank or unparsable
		// text still produces a Variant, built from a null array.
		return textListValue == null ? null : getVariant(values); 
	}

	public static Variant getVariant(String[] textListValues) {
		try {
			return Variant.text(GSON.toJson(textListValues));
		} catch (Throwable t) {
			LOG.error("Error generating textListValues from '%s'", "" + Arrays.toString(textListValues));
			return Variant.text(null);
		}
	}
	
	public static String[] getTextListValues(Variant value) {
		// A null Variant, empty text or unparsable JSON all fall through to the empty array below.
		if (value != null && StringUtil.isNotEmpty(value.getText())) {
			try {
				return GSON.fromJson(value.getText(), String[].class);
			} catch (Throwable t) {
				LOG.error("Error parsing textListValues from '%s'", value.getText());
			}
		}
		return new String[0];
	}
}
