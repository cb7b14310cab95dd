package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.util.ObjectUtil;

/**
 * A custom field permission group as the saved searches name it: its ordinal as id, and its
 * display name.
 */
public class VideoFileFieldPermGroupAdto {
    public int id;
    public String name;

    public VideoFileFieldPermGroupAdto() {
    }

    public VideoFileFieldPermGroupAdto(CustomField.FieldPermGroup group) {
        this.id = group.ordinal();
        this.name = group.name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VideoFileFieldPermGroupAdto)) {
            return false;
        }
        VideoFileFieldPermGroupAdto other = (VideoFileFieldPermGroupAdto) obj;
        // Equal only when id and name both match; hashCode uses the same two fields, so change
        // them together.
        return id == other.id && ObjectUtil.areEqual(name, other.name);
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(id, name);
    }
}
