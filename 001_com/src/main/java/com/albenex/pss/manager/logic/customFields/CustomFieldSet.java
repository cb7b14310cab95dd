package com.albenex.pss.manager.logic.customFields;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Represents a set of custom fields.
 */
public interface CustomFieldSet {

    CustomFieldFamily getFamily();

    List<CustomField> getVisibleFields();

    Collection<CustomField> getVisibleUserDefinedFields();

    List<CustomField> getFieldsIncludingDeleted();

    /**
     * Returns a list of USER-DEFINED fields including deleted
     */
    Collection<CustomField> getUserDefinedFieldsIncludingDeleted();

    List<CustomField> getVisibleFields(UserPermissionProvider permissionProvider);

    /**
     * Retrieves the parsed computed field evaluation expression
     */
    Expression getExpression(CustomField.ComputedExpressionField computedField);

    /**
     * Evaluates the value of the given field for the holder.
     *
     * @return Evaluated value
     */
    Variant evaluate(CustomFieldHolder holder, CustomField field, UiBundle.Accessor uim);

    String evaluateUrlDisplayText(CustomFieldHolder holder, CustomField field, UiBundle.Accessor uim);

    boolean matches(CustomFieldHolder holder, CustomField field, Variant.Pair match, UiBundle.Accessor uim);

    boolean isCentralManager();

    CustomField getById(long id);

    CustomField findField(String name, boolean valid);

    CustomField findEventCategoryField();

    CustomField findCompatibleField(String name, CustomField.CustomFieldValueType valueType);

    CustomField findSingletonField(CustomField.CustomFieldFieldType fieldType);

    CustomComputedAutoDeleteField findComputedAutoDeleteField();

    ExpressionParser.ProcessType getComputedFieldProcessType(CustomField customField);

    ExpressionParser.ProcessType getComputedFieldDisplayTextProcessType(CustomField customField);

    /**
     * @param userPermissionProvider permission provider to check if field is visible.
     * @return all fields that are visible to user and of type {@link com.albenex.pss.manager.model.custom_fields.CustomField.CustomFieldFieldType#USER_DEFINED}
     */
    default List<CustomField> getTextSearchFields(UserPermissionProvider userPermissionProvider) {
        // Deleted fields are filtered again here even though they come from the visible list, so
        // the result never includes them.
        return getVisibleFields(userPermissionProvider).stream()
                .filter(f -> !f.isDeleted())
                .filter(f -> f.getFieldType() == CustomField.CustomFieldFieldType.USER_DEFINED)
                .filter(f -> f.getGenericSearchable())
                .filter(f -> f.getValueType().canTextSearch())
                .collect(Collectors.toList());
    }

    /**
     * @param userPermissionProvider permission provider to check if field is visible.
     * @return all fields that are visible to user and of type {@link CustomField.CustomFieldFieldType#USER_DEFINED}
     */
    default List<CustomField> getDateSearchFields(UserPermissionProvider userPermissionProvider) {
        // Same filtering as getTextSearchFields, except the value type must allow date search
        // instead of text search.
        return getVisibleFields(userPermissionProvider).stream()
                .filter(f -> !f.isDeleted())
                .filter(f -> f.getFieldType() == CustomField.CustomFieldFieldType.USER_DEFINED)
                .filter(f -> f.getGenericSearchable())
                .filter(f -> f.getValueType().canDateSearch())
                .collect(Collectors.toList());
    }
}
