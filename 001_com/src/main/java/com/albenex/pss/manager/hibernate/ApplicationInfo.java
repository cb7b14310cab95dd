/*
 * Hibernate entity that holds application-wide metadata: the version that most recently accessed
 * the data, plus the version and hash recorded at the previous schema update. Each of its three
 * string properties is mapped as a CLOB through the annotation on its getter.
 */
package com.albenex.pss.manager.hibernate;

import jakarta.persistence.Entity;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
public class ApplicationInfo extends HibernateEntity {
    
    public static final String TABLE_NAME = "application_info";
    
    public static final String FIELD_NAME_RECENTLY_ACCESSED_BY_VERSION = "recently_accessed_by_version";
    
    private String recentlyAccessedByVersion;
    
    private String previousSchemaUpdatedByVersion;
    
    private String previousSchemaHash;
    
    @NotNull
    @JdbcTypeCode(Types.CLOB)
    public String getRecentlyAccessedByVersion() {
        return recentlyAccessedByVersion;
    }

    public void setRecentlyAccessedByVersion(String applicationVersion) {
        this.recentlyAccessedByVersion = applicationVersion;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getPreviousSchemaUpdatedByVersion() {
        return previousSchemaUpdatedByVersion;
    }

    public void setPreviousSchemaUpdatedByVersion(String previousSchemaUpdatedByVersion) {
        this.previousSchemaUpdatedByVersion = previousSchemaUpdatedByVersion;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getPreviousSchemaHash() {
        return previousSchemaHash;
    }

    public void setPreviousSchemaHash(String previousSchemaHash) {
        this.previousSchemaHash = previousSchemaHash;
    }

    
}
