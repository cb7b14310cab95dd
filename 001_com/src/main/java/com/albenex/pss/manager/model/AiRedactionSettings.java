/*
 * Holds the AI redaction switch with its tenant, key, project group and service URL as public
 * fields, and nests a Hibernate user type built on JsonUserType for storage. equals and hashCode
 * cover the same five fields. toJson writes the fields with a plain Gson instance.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.google.gson.Gson;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import org.hibernate.engine.spi.SharedSessionContractImplementor;

public class AiRedactionSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean aiRedactionEnabled;
    public String tenantId;
    @JsonRedact
    public String apiKey;
    public String projectGroupName;
    public String baseUrlCalipsaService;

    public static class AiRedactionSettingsUserType extends JsonUserType<AiRedactionSettings> {

        public AiRedactionSettingsUserType() {
            super(AiRedactionSettings.class);
        }

        @Override
        public AiRedactionSettings nullSafeGet(ResultSet rs, int position, SharedSessionContractImplementor session, Object owner) throws SQLException {
            return super.nullSafeGet(rs, position, session, owner);
        }

    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }

        final AiRedactionSettings other = (AiRedactionSettings) obj;
        return aiRedactionEnabled == other.aiRedactionEnabled &&
                Objects.equals(tenantId, other.tenantId) &&
                Objects.equals(apiKey, other.apiKey) &&
                Objects.equals(projectGroupName, other.projectGroupName) &&
                Objects.equals(baseUrlCalipsaService, other.baseUrlCalipsaService);
    }

    /**
     * Returns a new instance with redaction off and every string field null.
     */
    public static AiRedactionSettings getDefault() {
        return new AiRedactionSettings();
    }

    public static AiRedactionSettings getActiveDefaultForTesting() {
        AiRedactionSettings settings = new AiRedactionSettings();
        settings.aiRedactionEnabled = true;
        settings.tenantId = "tenantId";
        // The same marker string that AntivirusPolicySettings.fromAdto checks before it replaces
        // an API key.
        settings.apiKey = "-(noChange)-";
        settings.projectGroupName = "projectGroupName";
        settings.baseUrlCalipsaService = "baseUrl";
        return settings;
    }

    public String toJson() {
        // A new Gson is created on each call. Fields keep their Java names, and null fields are
        // left out, which is the Gson default.
        return new Gson().toJson(this);
    }

    @Override
    public int hashCode() {
        return Objects.hash(aiRedactionEnabled, tenantId, apiKey, projectGroupName, baseUrlCalipsaService);
    }

}
