/*
 * Static helpers that connect REST resources to the custom-field model. They turn a holder's field
 * values into DTOs, filtered by visibility and permissions, and merge submitted DTO values into a
 * copy of a holder's properties. They also turn "custom.<id>" query parameters into single values
 * or from–to pairs for filtering, normalize a value by round-tripping it through its XML string
 * form, validate expressions, and check whether a field name is the category a deletion policy
 * protects. Filter parameters flow from getCustomFieldQueryParams into sanitizeCustomFieldValues,
 * which calls parseCustomFieldFilterValue for each value or range end; the logger is the only
 * shared state.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomDateField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.manager.model.custom_fields.xml.CustomFieldXml;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldValueAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Collection of functions to support resources dealing with custom fields.
 */
public class CustomFieldResourceUtil {
    /**
     * Used only by validateCustomFieldValue, to report values that cannot be converted to the
     * field's type.
     */
    private static final Log LOG = Log.makeLog();

    /**
     * Same as the full overload with showForIncidentEditor set to false, so fields are not
     * filtered by their incident-editor flag.
     */
    public static ArrayList<CustomFieldAdto> createAdtos(
            CustomFieldHolder fieldHolder,
            CustomFieldSet fields,
            CustomFieldHolderAllowedActions actions,
            UiBundle.Accessor uiBundle,
            CFLocale locale) {
        return createAdtos(fieldHolder, fields, actions, uiBundle, false, locale);
    }

    /**
     * Walks every field of the set, deleted ones included, and keeps the set's order. A field is
     * dropped when it is hidden from the incident editor (only if showForIncidentEditor is set),
     * not visible to the allowed actions, deleted with no stored value, or evaluates to null while
     * empty fields may not be viewed. Each remaining field becomes one DTO carrying its evaluated
     * value.
     */
    public static ArrayList<CustomFieldAdto> createAdtos(
            CustomFieldHolder fieldHolder,
            CustomFieldSet fields,
            CustomFieldHolderAllowedActions actions,
            UiBundle.Accessor uiBundle,
            boolean showForIncidentEditor,
            CFLocale locale) {
        ArrayList<CustomFieldAdto> adtoFields = new ArrayList<>();
        for (CustomField field : fields.getFieldsIncludingDeleted()) {
            // skip if not visible
            if (showForIncidentEditor && !field.getShowInIncidentEditor()) {
                continue;
            }
            if (!actions.isVisibleCustomField(field)) {
                continue;
            }

            // skip deleted fields that don't have a value
            if (field.isDeleted() && fieldHolder.getProperties().get(field) == null) {
                continue;
            }

            // Evaluation happens before the empty check because a null result is what counts as an
            // empty value here.
            Variant v = fields.evaluate(fieldHolder, field, uiBundle);

            // skip if no permissions to see empty values of this custom field
            if (v == null && !actions.canViewEmptyCustomFields()) {
                continue;
            }

            // create a DTO
            CustomFieldAdto adto = new CustomFieldAdto(field, true, v, locale, true);
            // Only URL fields get a display text, evaluated separately from the value itself.
            if (ObjectUtil.isTrue(adto.isUrl)) {
                adto.urlDisplayText = fields.evaluateUrlDisplayText(fieldHolder, field, uiBundle);
            }
            adtoFields.add(adto);
        }

        return adtoFields;
    }

    public static Map<CustomField, Variant> parseUpdatedCustomFieldsFromDto(CustomFieldSet fields,
                                                                            CustomFieldHolder fieldHolder,
                                                                            List<CustomFieldAdto> submittedFields,
                                                                            PssVisit visit, boolean isDeleteOp) {
        // The result starts as a copy of the holder's current properties, or as an empty map when
        // the holder is null. Fields that were not submitted keep their old values, and the
        // holder's own map is not changed here.
        HashMap<CustomField, Variant> updatedProperties =
                new HashMap<>(fieldHolder != null ? fieldHolder.getProperties() :
                        Collections.emptyMap());

        // Submitted entries that fail any check below are skipped silently rather than rejected,
        // so one bad entry does not stop the others.
        if (submittedFields != null && !submittedFields.isEmpty()) {
            for (CustomFieldAdto submittedField : submittedFields) {
                // Check that this custom field actually exists
                CustomField fieldDef = fields.getById(submittedField.id);
                if (fieldDef == null) {
                    continue;
                }
                // custom field must not be derived
                if (fieldDef.isDerived()) {
                    continue;
                }
                // custom field must be of the delete or update operation type
                if (isDeleteOp != fieldDef.isIncidentDeletionField()) {
                    continue;
                }
                // check view permission
                if (!CustomFields.canRead(fieldDef, visit)) {
                    continue;
                }

                Variant newValue = submittedField.getVariant();
                // Emptiness is judged by the field's own isEmpty rule, so the key is removed
                // instead of an empty value being stored.
                if (fieldDef.isEmpty(newValue)) {
                    // a null/empty value means delete the custom field
                    updatedProperties.remove(fieldDef);
                } else {
                    updatedProperties.put(fieldDef, newValue);
                }
            }
        }

        return updatedProperties;
    }

    /**
     * Scans every request parameter and keeps only those starting with "custom.". For example,
     * "custom.42=abc" yields id 42 with value "abc". A non-numeric suffix such as "custom.x" ends
     * the request with a bad-request error, and all other parameters are ignored.
     */
    public static List<CustomFieldValueAdto> getCustomFieldQueryParams(PssResource rc) {
        List<CustomFieldValueAdto> params = new ArrayList<>();
        Enumeration<String> pe = rc.getResourceContext().getHttpRequest().getParameterNames();
        while (pe.hasMoreElements()) {
            String paramName = pe.nextElement();
            if (!paramName.startsWith("custom.")) {
                continue;
            }
            long customFieldId;
            try {
                customFieldId = Long.parseLong(paramName.substring("custom.".length()));
            } catch (NumberFormatException e) {
                throw PssResource.badRequest("Invalid number in custom field filter: '" + paramName + "'");
            }
            String valueString = rc.getResourceContext().getHttpRequest().getParameter(paramName);
            params.add(new CustomFieldValueAdto(customFieldId, valueString));
        }
        return params;
    }

    public static HashMap<CustomField, Variant.Pair> sanitizeCustomFieldValues(PssVisit visit, CustomFieldSet fieldSet,
                                                                               List<CustomFieldValueAdto> customValues) {
        // Maps each readable field to a pair whose second value is null unless a range was given.
        // A repeated field id overwrites the earlier entry.
        HashMap<CustomField, Variant.Pair> values = new HashMap<>();

        if (customValues == null) {
            return values;
        }

        for (CustomFieldValueAdto cv : customValues) {
            // check if valid custom field
            CustomField customField = fieldSet.getById(cv.id);
            if (customField == null) {
                // Unknown ids fail the whole request, while fields the visit may not read are
                // skipped without error.
                throw PssResource.badRequest("Unknown custom field " + cv.id);
            }

            if (!CustomFields.canRead(customField, visit)) {
                continue;
            }

            String valueString = cv.value;

            // Is it a date range query?
            boolean range = false;
            switch (customField.getValueType()) {
            case DATE:
                if (((CustomDateField) customField).isSearchedByRange()) {
                    range = true;
                }
            // Timestamp fields are always searched as ranges.
            case TIMESTAMP:
                range = true;
                break;
            default:
                break;
            }

            // Get one or two values
            Variant v1 = null;
            Variant v2 = null;
            // The value is split at the first hyphen. "1000-2000" gives the ends 1000 and 2000.
            // "-2000" gives a null start, because the empty string parses to null, and "1000-"
            // gives a null end.
            if (range && valueString.indexOf('-') != -1) {
                int hyphenIndex = valueString.indexOf('-');
                String v1string = valueString.substring(0, hyphenIndex);
                String v2string = valueString.substring(hyphenIndex + 1);
                v1 = parseCustomFieldFilterValue(customField, v1string);
                v2 = parseCustomFieldFilterValue(customField, v2string);
            } else {
                v1 = parseCustomFieldFilterValue(customField, valueString);
            }
            // A value that parses to nothing at both ends, such as "" or "-", adds no filter.
            if (v1 == null && v2 == null) {
                continue;
            }

            values.put(customField, new Variant.Pair(v1, v2));
        }
        return values;
    }

    /**
     * Turns one filter string into a Variant by the field's value type, and returns null for an
     * empty string. Dates and timestamps are read as epoch milliseconds: for dates the instant is
     * treated as UTC midnight and converted to a local date. A boolean is true only for "true" in
     * any letter case, and any other text gives false.
     */
    public static Variant parseCustomFieldFilterValue(CustomField customField, String strValue) {
        if (StringUtil.isEmpty(strValue)) {
            return null;
        }
        try {
            //no default case so that we take care of every value type here
            switch (customField.getValueType()) {
            case BOOL:
                return Variant.bool(Boolean.parseBoolean(strValue));
            case TEXT:
            case URL:
            case ENUMERATION:
                return Variant.text(strValue);
            case TAG_LIST:
                return CustomTagListField.getVariant(strValue);
            case TEXT_LIST:
                return CustomTextListField.getFilterValue(strValue);
            case DATE:
                return Variant.date(DateUtil.utcMidnightDateToLocalDate(new Date(Long.parseLong(strValue))));
            case TIMESTAMP:
                return Variant.timestamp(new Date(Long.parseLong(strValue)));
            }
        } catch (NumberFormatException e) {
            throw new WebApplicationException(Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity("Invalid number in custom field filter value: '" + strValue + "'")
                    .build());
        }
        // Reached only for value types that no case in the switch handles.
        throw new WebApplicationException(Response
                .status(Response.Status.BAD_REQUEST)
                .entity("Don't know how to parse custom field filter value: '" + strValue + "'"
                        + " for field type " + customField.getValueType())
                .build());
    }

    /**
     * Normalizes a value by converting it to the XML string form for the field's type and parsing
     * it back, so only values the type accepts survive. Any failure is logged and yields null. A
     * boolean false also becomes null, so boolean fields only ever hold true.
     */
    public static Variant validateCustomFieldValue(CustomField cf, Variant value) {
        final CustomField.CustomFieldValueType type = cf.getValueType();
        Variant cleanValue = null;

        try {
            cleanValue = CustomFieldXml.valueFromString(CustomFieldXml.valueAsString(value, type), type);
            // special case for boolean fields
            // we only want "true" booleans
            if (type == CustomField.CustomFieldValueType.BOOL && !cleanValue.getBool()) {
                cleanValue = null;
            }
        } catch (Throwable t) {
            LOG.warn("Cannot set incompatible value '%s' for '%s' (%s)", value, cf.getName(), cf.getValueType());
        }

        return cleanValue;
    }

    /**
     * True only for text, boolean, enumeration, tag-list and text-list fields; every other kind is
     * reported as unsupported.
     */
    public static boolean isSupportedFieldCompanionApp(CustomField cf) {
        return cf.isText() || cf.isBoolean() || cf.isEnumeration() || cf.isTagList() || cf.isTextList();
    }

    /**
     * Carries the family for which the process-type function gave no process type.
     */
    public static class FamilyNotSupportedByProcessType extends Exception {
        private static final long serialVersionUID = -6128425805043002227L;

        CustomFieldFamily family;

        FamilyNotSupportedByProcessType(CustomFieldFamily family) {
            this.family = family;
        }
    }

    /**
     * Signals a blank expression where an empty one is not permitted.
     */
    public static class EmptyExpressionNotAllowed extends Exception {
        private static final long serialVersionUID = 2528565430930302520L;
    }

    /**
     * Trims the expression and returns the trimmed text, or null when it is blank and allowEmpty
     * is set. A non-blank expression is parsed against the field set only to validate it, and
     * parse errors surface as ExpressionException. The parse result is discarded, and parsing uses
     * the untrimmed input.
     */
    public static String cleanExpression(String expression, boolean allowEmpty, CustomFieldSet fieldSet,
                                         Function<CustomFieldFamily, ExpressionParser.ProcessType> processTyper,
                                         CFLocale locale)
            throws FamilyNotSupportedByProcessType, ExpressionException, EmptyExpressionNotAllowed {
        String trimmed = StringUtil.trimToNull(expression);
        if (trimmed != null) {
            CustomFieldFamily family = fieldSet.getFamily();
            // The field set's family decides how the expression is parsed, and a null process type
            // means that family cannot take expressions.
            ExpressionParser.ProcessType processType = processTyper.apply(family);
            if (processType == null) {
                throw new FamilyNotSupportedByProcessType(family);
            }
            ExpressionParser.parse(expression, fieldSet, r -> true, processType, locale);
        } else if (!allowEmpty) {
            throw new EmptyExpressionNotAllowed();
        }
        return trimmed;
    }

    /**
     * True only when the deletion policy's protection mode for that purpose is active and its
     * selected category equals fieldName exactly. Media needs category-protection auto-deletion,
     * and incidents need the protect_by_category configuration type. Any other purpose gives
     * false.
     */
    static boolean isUsedByTheDeletionPolicy(String fieldName, CustomField.CustomFieldPurpose purpose,
                                             SettingsController setting) {
        DeletionPolicy policy = setting.getDeletionPolicy();

        //Media custom Field category
        if (CustomField.CustomFieldPurpose.MEDIA.equals(purpose)) {
            return policy.isMediaUsingCategoryProtectionAutoDeletion()
                    && policy.getSelectedMediaCategory().equals(fieldName);
        }
        // Incident custom Field category
        if (CustomField.CustomFieldPurpose.INCIDENT.equals(purpose)) {
            return policy.getIncidentRetentionConfigurationType()
                    .equals(IncidentDeletionPolicy.ConfigurationType.protect_by_category)
                    && policy.getSelectedIncidentCategory().equals(fieldName);
        }
        return false;
    }
}
