/*
 * Holds one family's custom fields as two lists: all fields including deleted ones, and the
 * visible ones. It indexes the visible fields by id, by name, by a letters-and-digits "stripped"
 * name and by singleton field type. Only the INCIDENT_ALL, MEDIA, CC_VAULT and INCIDENT_CLIP
 * families fill the name and type indexes. For those families the constructor also parses each
 * computed field's value expression and URL display-text expression once into maps that evaluate
 * and evaluateUrlDisplayText read later. The ready flag separates construction, when getExpression
 * parses on demand and tracks nesting to catch circular references, from later use, when only
 * cached expressions are returned. matches compares a holder's value against a search pair by
 * dispatching on the field's kind through a visitor.
 */
package com.albenex.pss.manager.logic.customFields;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.incident.ExpressionEvaluator;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.incident.ExpressionSourcePosition;
import com.albenex.pss.manager.incident.LiteralStringExpression;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomBoolField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedField;
import com.albenex.pss.manager.model.custom_fields.CustomDateField;
import com.albenex.pss.manager.model.custom_fields.CustomEnumerationField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldCondition;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;
import com.albenex.pss.manager.model.custom_fields.CustomFieldVisitor;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.manager.model.custom_fields.CustomTimestampField;
import com.albenex.pss.manager.model.custom_fields.CustomUrlField;
import com.albenex.pss.manager.util.SqlUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.hibernate.Hibernate;

public class CustomFieldSetImpl implements CustomFieldSet {

    private CustomFieldFamily family;
    private boolean isCvm;
    /**
     * Visible fields: non-deleted, and also protected when the family is unlicensed; built with
     * toList(), so the list is unmodifiable.
     */
    private List<CustomField> fields;
    /**
     * Copy of the constructor's list with deleted fields kept; it is returned directly by
     * getFieldsIncludingDeleted, so changes made through that list show in every scan of
     * allFields.
     */
    private List<CustomField> allFields;
    /**
     * Replaced in the constructor by a map of the non-transient visible fields; Collectors.toMap
     * throws IllegalStateException if two of them share an id.
     */
    private Map<Long, CustomField> visibleFieldsById  = new HashMap<>();
    /**
     * Filled only by computeValueExpression, and only when no enclosing parse is in progress.
     */
    private Map<CustomField.ComputedExpressionField, Expression> valueExpressions = new HashMap<>();
    private Map<CustomComputedField, Expression> urlDisplayTextExpressions = new HashMap<>();
    /**
     * With HashMap.put, a later field with the same name replaces an earlier one.
     */
    private Map<String, CustomField> fieldsByName = new HashMap<>();
    /**
     * Keys come from stripName, so "Due Date" and "due-date" both become "duedate" and the last
     * field put wins.
     */
    private Map<String, CustomField> fieldsByStrippedName = new HashMap<>();
    /**
     * One entry per field type for singleton, non-user-defined fields; those fields are not in the
     * name maps.
     */
    private Map<CustomField.CustomFieldFieldType, CustomField> singletonFieldsByCustomFieldFieldType = new HashMap<>();
    /**
     * False while the constructor runs; getExpression parses uncached expressions only in that
     * state.
     */
    private boolean ready;
    /**
     * Stack of computed fields whose expressions are being parsed, innermost last, used to detect
     * circular references.
     */
    private List<CustomField> buildingExpression = new ArrayList<>();
    private CFLocale locale;

    public CustomFieldSetImpl(CustomFieldFamily family, boolean isCvm, List<CustomField> fields, boolean isFamilyLicensed, CFLocale locale) {
        this.family = family;
        this.isCvm = isCvm;
        // initialize all fields and compute their expressions if required
        this.allFields = new ArrayList<>(fields);
        if (isFamilyLicensed) {
            this.fields = allFields.stream().filter(cf -> !cf.isDeleted()).toList();
        } else {
            // take only standard fields if family is unlicensed
            this.fields = allFields.stream().filter(cf -> !cf.isDeleted() && cf.isProtected()).toList();
        }
        // Transient fields stay in the visible list but cannot be found by getById.
        visibleFieldsById = this.fields.stream().filter(cf -> !cf.isTransient()).collect(Collectors.toMap(cf -> cf.getId(), cf -> cf));
        this.locale = locale;
        // process non computed fiields first
        this.fields.stream().filter(f -> !(f instanceof CustomField.ComputedExpressionField)).forEach(this::initField);
        this.fields.stream().filter(f -> f instanceof CustomField.ComputedExpressionField).forEach(this::initField);
        // remove invalid conditions
        for (CustomField cf : this.fields) {
            // A condition whose field is not visible, for example one that is deleted or
            // unprotected in an unlicensed family, is removed from the field's own condition list,
            // so the passed-in CustomField objects are changed.
            List<CustomFieldCondition> conditionsRemove = new ArrayList<>();
            List<CustomFieldCondition> conditions = cf.getConditions();
            if (conditions != null) {
                for (CustomFieldCondition condition : conditions) {
                    if (!this.fields.contains(condition.getField())) {
                        conditionsRemove.add(condition);
                    }
                }
                cf.getConditions().removeAll(conditionsRemove);
            }
        }

        // Set last; from here on getExpression returns null for any expression that was not cached
        // during construction.
        ready = true;
    }

    private void initField(CustomField cf) {
        // Forces Hibernate to load the lazily fetched validator now, so it can be used after the
        // session that loaded the field is closed.
        Hibernate.initialize(cf.getValidator());
        // For other families nothing is indexed or parsed, so findField and findSingletonField
        // return null and computed fields evaluate to null.
        if (family == CustomFieldFamily.INCIDENT_ALL ||
                family == CustomFieldFamily.MEDIA ||
                family == CustomFieldFamily.CC_VAULT ||
                family == CustomFieldFamily.INCIDENT_CLIP) {
            if (cf instanceof CustomField.ComputedExpressionField) {
                // Called for its side effect: with ready false it parses the expression and caches
                // it.
                getExpression((CustomField.ComputedExpressionField) cf);
                // load expression for url display text if applicable
                if (cf instanceof CustomComputedField && ((CustomComputedField) cf).getAsUrl()) {
                    computeUrlDisplayTextExpression((CustomComputedField) cf);
                }
            }
            // Singleton fields with a system field type are found only through findSingletonField,
            // never by name.
            if (cf.getFieldCardinality() == CustomField.CustomFieldCardinality.SINGLETON && cf.getFieldType() != CustomField.CustomFieldFieldType.USER_DEFINED) {
                singletonFieldsByCustomFieldFieldType.put(cf.getFieldType(), cf);
            } else {
                fieldsByName.put(cf.getName(), cf);
                fieldsByStrippedName.put(stripName(cf.getName()), cf);
            }
        }
    }

    @Override
    public CustomFieldFamily getFamily() {
        return family;
    }

    @Override
    public List<CustomField> getVisibleFields() {
        return fields;
    }

    @Override
    public Collection<CustomField> getVisibleUserDefinedFields() {
        // Guava's Collections2.filter returns a live filtered view, not a copy.
        return Collections2.filter(fields, cf -> !cf.isDerived());
    }

    @Override
    public List<CustomField> getFieldsIncludingDeleted() {
        return allFields;
    }

    @Override
    public Collection<CustomField> getUserDefinedFieldsIncludingDeleted() {
        // Live view over the internal mutable list, so it reflects later changes to allFields.
        return Collections2.filter(allFields, cf -> !cf.isDerived());
    }

    @Override
    public Expression getExpression(CustomField.ComputedExpressionField field) {
        Expression e = valueExpressions.get(field);
        if (e == null && !ready) { // can happen for expressions referencing other expressions
            e = computeValueExpression(field);
        }
        return e;
    }

    Expression computeValueExpression(CustomField.ComputedExpressionField field) {
        Expression e;
        // The index is taken before pushing, so a value other than -1 means the field is already
        // being parsed further out. Example: parsing A reaches B, which reaches A; the stack is
        // [A, B], i is 0, and the log reads "A refers to B refers to A".
        int i = buildingExpression.indexOf((CustomField)field);
        buildingExpression.add((CustomField)field);
        try {
            if (i != -1) {
                CustomFieldsLogic.LOG.info("circular computed field reference: %s",
                        StringUtil.join(buildingExpression.subList(i, buildingExpression.size()).stream().map(cr -> cr.getName()).collect(Collectors.toList()), " refers to "));
                // The inner reference becomes a literal, so the outer parses still complete
                // instead of recursing forever.
                e = new LiteralStringExpression("#circular", null);
            } else {
                try {
                    e = ExpressionParser.parse(field.getComputeExpression(), this, null, getComputedFieldProcessType((CustomField) field), locale);
                } catch (ExpressionException ee) {
                    // A parse failure becomes a visible "#error" literal rather than aborting
                    // construction of the whole set.
                    e = new LiteralStringExpression("#error", new ExpressionSourcePosition("",0,0));
                }
            }
        } finally {
            // Runs even when parsing throws something other than ExpressionException, such as the
            // Error from getComputedFieldProcessType, keeping the stack balanced.
            buildingExpression.remove(buildingExpression.size()-1);
        }
        // only cache once the outermost expression is complete
        if (buildingExpression.isEmpty()) {
            // Example: A references B. While A is parsed, B is parsed as a nested call with the
            // stack [A, B], so B is not cached. A is cached once the stack is empty, and B is
            // parsed again and cached at its own initField turn.
            valueExpressions.put(field, e);
        }
        return e;
    }

    @Override
    public ExpressionParser.ProcessType getComputedFieldProcessType(CustomField field) {
        switch (family) {
            case MEDIA:
                return ExpressionParser.ProcessType.MEDIA_COMPUTED_FIELD;
            case INCIDENT_ALL:
                if (field instanceof CustomComputedAutoDeleteField) {
                    return ExpressionParser.ProcessType.COMPUTED_AUTO_DELETE_DATE;
                } else {
                    return ExpressionParser.ProcessType.INCIDENT_COMPUTED_FIELD;
                }
            default:
                throw new Error("Computed fields not supported for family " + this);
        }
    }

    @Override
    public ExpressionParser.ProcessType getComputedFieldDisplayTextProcessType(CustomField field) {
        switch (family) {
            case MEDIA:
                return ExpressionParser.ProcessType.MEDIA_COMPUTED_FIELD_DISPLAY_TEXT;
            case INCIDENT_ALL:
                if (field instanceof CustomComputedAutoDeleteField) {
                    return ExpressionParser.ProcessType.COMPUTED_AUTO_DELETE_DATE;
                } else {
                    return ExpressionParser.ProcessType.INCIDENT_COMPUTED_FIELD_DISPLAY_TEXT;
                }
            default:
                throw new Error("Computed fields not supported for family " + this);
        }
    }
    private void computeUrlDisplayTextExpression(CustomComputedField field) {
        // With no display-text expression, no map entry is made, so evaluateUrlDisplayText returns
        // null for this field.
        if (StringUtil.isEmpty(field.getUrlDisplayTextExpression())) {
            return;
        }
        Expression e;
        try {
            // Parsed directly, without the buildingExpression stack used for value expressions.
            e = ExpressionParser.parse(field.getUrlDisplayTextExpression(), this, null, getComputedFieldDisplayTextProcessType(field), locale);
        } catch (ExpressionException ex) {
            // ignore errors
            e = new LiteralStringExpression("#error", null);
        }
        urlDisplayTextExpressions.put(field, e);
    }

    @Override
    public Variant evaluate(CustomFieldHolder fieldHolder, CustomField f, UiBundle.Accessor uiBundle) {
        // The derived check comes first, so a derived computed field takes its value from the
        // holder, not from its expression.
        if (f.isDerived()) {
            return fieldHolder.getDerivedValue(f);
        } else if (f instanceof CustomField.ComputedExpressionField cef) {
            // Only the cache is read, with no on-demand parsing; a field that was never parsed
            // yields null.
            Expression e = valueExpressions.get(cef);
            if (e == null) {
                return null;
            }
            // A new evaluator is built for each call around the given holder and bundle.
            ExpressionEvaluator ee = new ExpressionEvaluator(fieldHolder, uiBundle);
            return ee.evaluteAsVariant(e);
        } else {
            return fieldHolder.getProperties().get(f);
        }
    }

    @Override
    public String evaluateUrlDisplayText(CustomFieldHolder fieldHolder, CustomField f, UiBundle.Accessor uiBundle) {
        if (f instanceof CustomComputedField cf) {
            Expression e = urlDisplayTextExpressions.get(cf);
            if (e == null) {
                return null;
            }

            ExpressionEvaluator ee = new ExpressionEvaluator(fieldHolder, uiBundle);
            Variant v = ee.evaluteAsVariant(e);
            // Null when the field is not computed, has no display-text expression, or evaluates to
            // null.
            return v == null ? null : v.getText();
        } else {
            return null;
        }
    }

    @Override
    public boolean matches(CustomFieldHolder holder, CustomField field, Variant.Pair match, UiBundle.Accessor uiBundle) {
        if (match == null) {
            // no criteria for this field
            return true;
        }
        // The value is computed once, before the visitor runs, and shared by every branch.
        Variant v = evaluate(holder, field, uiBundle);
        Variant m1 = match.v1;
        Variant m2 = match.v2;

        MutableBoolean result = new MutableBoolean();
        field.access(new CustomFieldVisitor() {
            @Override
            public void visitCustomTextField(CustomTextField customTextField) {
                visitStringField();
            }

            @Override
            public void visitCustomTextListField(CustomTextListField customTextListField) {
                visitStringField();
            }

            @Override
            public void visitCustomUrlField(CustomUrlField customUrlField) {
                visitStringField();
            }

            @Override
            public void visitCustomTagListField(CustomTagListField field) {
                visitStringField();
            }

            private void visitStringField () {
                // An empty pattern matches every value; otherwise the value's text and the pattern
                // go to SqlUtil.sqlIlike, and a missing value fails.
                if (m1 == null || StringUtil.isEmpty(m1.getText())) {
                    result.setTrue();
                } else {
                    result.setValue(v != null && v.getText() != null && SqlUtil.sqlIlike(v.getText(), m1.getText()));
                }
            }

            @Override
            public void visitCustomDateField(CustomDateField customDateField) {
                // Range bounds are inclusive: a value equal to m1 or m2 passes. A set bound fails
                // a field with no date or no value.
                if (((CustomDateField)field).isSearchedByRange()) {
                    // Example: with m1 on day 10 and m2 on day 20, values on days 10 and 20 pass,
                    // while days 9 and 21 fail.
                    if (m1 != null && m1.getDate() != null && (v == null || v.getDate() == null || v.getDate().isBefore(m1.getDate()))) {
                        result.setFalse();
                    } else if (m2 != null && m2.getDate() != null && (v == null || v.getDate() == null || v.getDate().isAfter(m2.getDate()))) {
                        result.setFalse();
                    } else {
                        result.setTrue();
                    }
                } else if (m1 != null && m1.getDate() != null) {
                    // Without range search only an exact date equal to m1 passes, and an empty m1
                    // matches everything.
                    result.setValue(v != null && v.getDate() != null && v.getDate().equals(m1.getDate()));
                } else {
                    result.setTrue();
                }
            }

            @Override
            public void visitCustomTimestampField(CustomTimestampField customTimestampField) {
                // Timestamps always use range rules with inclusive bounds: only m1 gives a lower
                // bound, only m2 an upper bound.
                if (m1 != null && m1.getTimestamp() != null && (v == null || v.getTimestamp() == null || DateUtil.isBefore(v.getTimestamp(), m1.getTimestamp()))) {
                    result.setFalse();
                } else if (m2 != null && m2.getTimestamp() != null && (v == null || v.getTimestamp() == null || DateUtil.isAfter(v.getTimestamp(), m2.getTimestamp()))) {
                    result.setFalse();
                } else {
                    result.setTrue();
                }
            }

            @Override
            public void visitCustomBoolField(CustomBoolField customBoolField) {
                Boolean mb = CustomBoolField.value(m1);
                Boolean vb = CustomBoolField.value(v);
                // Null and false count as equal, so a null m1 still filters. Example: a null match
                // against a true value compares 0 with 1 and fails.
                result.setValue((mb != null && mb ? 1 : 0) == (vb != null && vb ? 1 : 0));
            }

            @Override
            public void visitCustomEnumerationField(CustomEnumerationField customEnumerationField) {
                if (m1 == null || m1.getText() == null) {
                    result.setTrue();
                } else {
                    // Exact comparison through StringUtil.areEqual; a missing m1 text matches all
                    // values.
                    result.setValue(v != null && StringUtil.areEqual(m1.getText(), v.getText()));
                }
            }

            @Override
            public void visitCustomComputedField(CustomComputedField customComputedField) {
                // Matching cannot be done on computed fields, so the call fails.
                throw new UnsupportedOperationException("Query on " + field.getClass().getName() + " unsupported");
            }

            @Override
            public void visitCustomComputedAutoDeleteField(CustomComputedAutoDeleteField field) {
                throw new UnsupportedOperationException("Query on " + field.getClass().getName() + " unsupported");
            }
        });

        return result.booleanValue();
    }

    @Override
    public CustomField findField(String name, boolean exact) {
        CustomField f = fieldsByName.get(name);
        // Only indexed fields are searched, which means visible, non-singleton fields of the four
        // expression families. Example: "Due-Date" misses exactly, then finds a field named "Due
        // Date" under "duedate".
        if (f == null && !exact) {
            // Strip non-letters and non-digits from name and search again.
            f = fieldsByStrippedName.get(stripName(name));
        }
        return f;
    }

    @Override
    public CustomField findEventCategoryField() {
        // Searches deleted fields as well and returns the first one in list order.
        return allFields.stream().filter(CustomField::getIsEventCategory).findFirst().orElse(null);
    }

    @Override
    public CustomField findCompatibleField(String name, CustomField.CustomFieldValueType type) {
        // Candidates share the name and have a compatible type. A later exact-type candidate
        // replaces a merely compatible one, and among two deleted ones the higher id wins. The
        // first live best match is returned at once. Example: for type NUMBER, [deleted TEXT id 3,
        // live NUMBER id 9] gives id 9, and [deleted NUMBER id 4, deleted NUMBER id 8] gives id 8.
        CustomField bestMatch = null;
        for (CustomField customField : allFields) {
            if (StringUtil.areEqual(customField.getName(), name) && isFieldCompatible(customField, type)) {
                if (bestMatch == null) { // we have found the first candidate with same name and compatible type
                    bestMatch = customField;
                } else if (bestMatch.getValueType() != type && customField.getValueType() == type) { // we have found a candidate with same name and same type
                    bestMatch = customField;
                } else if (bestMatch.isDeleted() && customField.isDeleted() && bestMatch.getId() < customField.getId()) { // keep the latest
                    bestMatch = customField;
                }

                // Because of this early return, a live compatible field that comes first wins over
                // a later exact-type one. Example: for NUMBER, [live TEXT id 2, live NUMBER id 5]
                // gives id 2.
                if (!bestMatch.isDeleted()) {
                    return bestMatch;
                }
            }
        }
        return bestMatch;
    }

    private static boolean isFieldCompatible(CustomField customField, CustomField.CustomFieldValueType type) {
        CustomField.CustomFieldValueType customFieldType = customField.getValueType();
        // TEXT, URL, NUMBER and ENUMERATION are interchangeable with each other. List, date,
        // timestamp and bool types need an exact match, and any other requested type matches
        // nothing.
        switch (type) {
            case TEXT:
            case URL:
            case NUMBER:
            case ENUMERATION:
                return customFieldType == CustomField.CustomFieldValueType.TEXT ||
                  customFieldType == CustomField.CustomFieldValueType.URL ||
                  customFieldType == CustomField.CustomFieldValueType.NUMBER ||
                  customFieldType == CustomField.CustomFieldValueType.ENUMERATION;
            case TEXT_LIST:
            case TAG_LIST:
            case DATE:
            case TIMESTAMP:
            case BOOL:
                return customFieldType == type; // type must be the same
            default:
                return false;
        }
    }

    @Override
    public CustomComputedAutoDeleteField findComputedAutoDeleteField() {
        // Returns the first such field among the visible fields, or null.
        return (CustomComputedAutoDeleteField) fields.stream().filter(cf -> cf instanceof CustomComputedAutoDeleteField).findFirst().orElse(null);
    }

    private String stripName(String name) {
        // Keeps letters, lowercased, and digits, using Unicode character classes, and drops
        // everything else; a name made only of punctuation becomes "".
        StringBuffer sb = new StringBuffer(name.length());
        for (int i=0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isAlphabetic(c)) {
                sb.append(Character.toLowerCase(c));
            } else if (Character.isDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean isCentralManager() {
        return isCvm;
    }

    @Override
    public CustomField getById(long id) {
        // Deleted, hidden and transient fields return null.
        return visibleFieldsById.get(id);
    }

    @Override
    public List<CustomField> getVisibleFields(UserPermissionProvider provider) {
        // Builds a new list on each call, keeping only fields that CustomFields.canRead allows for
        // the provider.
        return fields.stream().filter(f -> CustomFields.canRead(f, provider)).collect(Collectors.toList());
    }

    @Override
    public CustomField findSingletonField(CustomField.CustomFieldFieldType type) {
        return singletonFieldsByCustomFieldFieldType.get(type);
    }
}
