package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.ObjectUtil;

/**
 * A custom field filter of a search: the field's id and the value (or range) searched for, as
 * the client typed it.
 */
public class CustomFieldValueAdto {
    public long id;
    public String value;

    public CustomFieldValueAdto() {
    }

    public CustomFieldValueAdto(long id, String value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CustomFieldValueAdto)) {
            return false;
        }
        CustomFieldValueAdto other = (CustomFieldValueAdto) obj;
        return id == other.id && ObjectUtil.areEqual(value, other.value);
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(id, value);
    }
}
