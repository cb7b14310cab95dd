/*
 * Describes one custom field used as a column: it carries either a Variant.Pair value or two flags
 * for free text and free time.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;

public class CustomFieldColumn {
    public final CustomField field;
    public final Variant.Pair value;
    public boolean includeInFreeText = false;
    public boolean includeInFreeTime = false;

    /**
     * With this constructor both flags stay at their false defaults.
     */
    public CustomFieldColumn(final CustomField field, final Variant.Pair value) {
        this.field = field;
        this.value = value;
    }

    /**
     * Value stays null here, so toString prints "null" for it.
     */
    public CustomFieldColumn(final CustomField field, final boolean includeInFreeText, final boolean includeInFreeTime) {
        this.field = field;
        this.value = null;
        this.includeInFreeText = includeInFreeText;
        this.includeInFreeTime = includeInFreeTime;
    }

    @Override
    public String toString() {
        // Field must not be null, because its name is read without a check.
        return "CustomFieldColumn{ " + field.getName()
                + ", freeText=" + this.includeInFreeText
                + ", freeTime=" + this.includeInFreeTime
                + ", value=[" + ((this.value == null) ? "null" : this.value.v1 + ", " + this.value.v2)
                + "]}";
    }
}
