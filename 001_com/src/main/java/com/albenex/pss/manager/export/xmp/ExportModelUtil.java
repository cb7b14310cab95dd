/*
 * Fills a template hash with custom-field models for one holder and one field family, keyed by
 * field name.
 */
package com.albenex.pss.manager.export.xmp;

import com.albenex.pss.manager.export.ExportTaskHelper;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;

import freemarker.template.SimpleHash;

import java.util.Map;

public class ExportModelUtil {
    public static void applyCustomFields(SimpleHash customFields,
                                         CustomFieldFamily family, CustomFieldHolder holder,
                                         ExportTaskHelper helper) {
        // Labels use the server's locale when a helper is present, and a null locale otherwise.
        CFLocale locale = (helper == null) ? null : CFLocale.fromServerLocale(helper.getLogic().getSettings().getServerLocale());
        for (Map.Entry<CustomField, Variant> entry: holder.getProperties().entrySet()) {
            // Derived fields are left out for the media family.
            if (family == CustomFieldFamily.MEDIA && entry.getKey().isDerived()) {
                continue;
            }
            IncidentFieldTemplateModel iftm = new IncidentFieldTemplateModel(entry.getKey(), entry.getValue(), locale);
            // Entries are keyed by field name, so a later field with the same name replaces an
            // earlier one.
            customFields.put(iftm.getName(), iftm);
        }
        // Computed fields are evaluated only when a helper is present, since the field set and UI
        // bundle come from it. They are added after the stored properties, so they override a
        // stored entry with the same name.
        if (helper != null) {
            CustomFieldSet set = helper.getLogic().customFieldsLogic().getFieldSet(family);
            helper.getLogic().customFieldsLogic().getCustomFields(family, false).stream().
                    filter(c -> c.getValueType() == CustomField.CustomFieldValueType.COMPUTED).
                    forEach(c -> {
                        Variant value = set.evaluate(holder, c, helper.getUiBundle());
                        IncidentFieldTemplateModel computedModel = new IncidentFieldTemplateModel(c, value, locale);
                        customFields.put(computedModel.getName(), computedModel);
                    });
        }
    }

}
