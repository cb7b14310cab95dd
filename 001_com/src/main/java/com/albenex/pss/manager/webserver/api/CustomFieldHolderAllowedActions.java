package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.custom_fields.CustomField;

/**
 * Lets custom-field code ask which fields a holder may show, including empty ones.
 */
public interface CustomFieldHolderAllowedActions {

    boolean isVisibleCustomField(CustomField cf);

    boolean canViewEmptyCustomFields();

}
