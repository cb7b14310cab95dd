/*
 * Persists a saved search for video files: its name, a category, a permission group, its position
 * in a list, and the filter settings themselves. Name and category map to CLOB columns, and the
 * filter object is stored through a custom Hibernate type. The setters replace a null category or
 * permission group with a default, so the @NotNull getters hold.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.VideoFilesResource;

import jakarta.persistence.Entity;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

@Entity
public class VideoFileSavedSearch extends SerializableHibernateEntity {
    /**
     * Used as the category whenever none is given, including when setCategory receives null.
     */
    public static final String DEFAULT_CATEGORY = "";
    public static final CustomField.FieldPermGroup DEFAULT_PERMISSION_GROUP = CustomField.FieldPermGroup.PUBLIC;

    private static final long serialVersionUID = -1476000696806789494L;

    private String name;
    private String category = DEFAULT_CATEGORY;
    private CustomField.FieldPermGroup permissionGroup = DEFAULT_PERMISSION_GROUP;
    /**
     * Because this field is a primitive int, a new entity starts at 0, and setPositionInList(null)
     * throws NullPointerException when the value is unboxed.
     */
    private int positionInList;
    private VideoFilesResource.VideoFilesSubscriptionAdto filter;

    @NotNull
    @JdbcTypeCode(Types.CLOB)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category == null ? "" : category;
    }

    @NotNull
    public CustomField.FieldPermGroup getPermissionGroup() {
        return permissionGroup;
    }

    public void setPermissionGroup(CustomField.FieldPermGroup permissionGroup) {
        this.permissionGroup = permissionGroup == null ? DEFAULT_PERMISSION_GROUP : permissionGroup;
    }

    @NotNull
    public Integer getPositionInList() {
        return positionInList;
    }

    public void setPositionInList(Integer positionInList) {
        this.positionInList = positionInList;
    }

    /**
     * VideoFilesSubscriptionAdtoUserType controls how this object is written to and read from its
     * column.
     */
    @NotNull
    @Type(VideoFilesResource.VideoFilesSubscriptionAdto.VideoFilesSubscriptionAdtoUserType.class)
    public VideoFilesResource.VideoFilesSubscriptionAdto getFilter() {
        return filter;
    }

    public void setFilter(VideoFilesResource.VideoFilesSubscriptionAdto filter) {
        this.filter = filter;
    }
}
