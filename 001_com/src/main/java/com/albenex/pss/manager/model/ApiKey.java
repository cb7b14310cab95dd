/*
 * Persists an API key entity: a named key and secret pair with a key role, an optional expiry, an
 * optional silo and role, and an audit flag; the key column is unique. The constructors fill a
 * missing key or secret with a secure random string. hasExpired checks the expiry against the
 * system clock, and generateKeyAuditMessage builds a short summary of the name, role and expiry.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(uniqueConstraints = { @UniqueConstraint(columnNames = { "api_key" }) })
@AuditField(eventType = AuditEntry.EventType.API_KEY_UPDATE)
public class ApiKey extends SerializableHibernateEntity {

    private static final long serialVersionUID = 1L;

    // Key defaults
    private static final int DEFAULT_KEY_SIZE = 16;
    private static final int DEFAULT_SECRET_SIZE = 32;

    // legacy key
    public static final ApiKey LegacyPssKey = new ApiKey("legacy-pss2-key", ApiKeyRole.CAMERA_AGENT, null, "", "", false);

    @AuditIdentifier
    private String name;

    private String key;

    @JsonRedact
    private String secret;

    private ApiKeyRole keyRole;
    private Date expiryTimeStamp;
    private Silo silo;
    private PssRole role;
    private boolean audit;

    protected ApiKey() {

    }

    public ApiKey(String name, ApiKeyRole keyRole, PssRole role, String key, String secret, boolean audit) {
        this.name = name;
        // Only null triggers generation, using DEFAULT_KEY_SIZE (16) for the key and
        // DEFAULT_SECRET_SIZE (32) for the secret, passed to StringUtil.generateSecureRandom.
        this.key = key != null ? key : StringUtil.generateSecureRandom(DEFAULT_KEY_SIZE);
        this.secret = secret != null ? secret : StringUtil.generateSecureRandom(DEFAULT_SECRET_SIZE);
        this.keyRole = keyRole;
        this.role = role;
        this.audit = audit;
    }

    public ApiKey(String name, ApiKeyRole keyRole, PssRole role, Integer keySize, Integer secretSize) {
        // A null size passes null on, so the main constructor falls back to its default size. For
        // example, keySize null and secretSize 64 give a random key of size 16 and a random secret
        // of size 64.
        this(name, keyRole, role, keySize == null ? null : StringUtil.generateSecureRandom(keySize), secretSize == null ? null : StringUtil.generateSecureRandom(secretSize), false);
    }

    @JdbcTypeCode(java.sql.Types.CLOB)
    @NotNull
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(name = "api_key", length = 255)
    @NotNull
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @JdbcTypeCode(java.sql.Types.CLOB)
    @NotNull
    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    @NotNull
    @Column(name = "role")
    public ApiKeyRole getKeyRole() {
        return keyRole;
    }

    public void setKeyRole(ApiKeyRole keyRole) {
        this.keyRole = keyRole;
    }

    // Stored as a full timestamp; null means the key never expires.
    @Temporal(TemporalType.TIMESTAMP)
    public Date getExpiryTimeStamp() {
        return expiryTimeStamp;
    }

    public void setExpiryTimeStamp(Date expiryTimeStamp) {
        this.expiryTimeStamp = expiryTimeStamp;
    }

    // Marked Transient, so it is not mapped to a column. A key counts as expired from the exact
    // millisecond of expiryTimeStamp onward.
    @Transient
    public boolean hasExpired() {
        return expiryTimeStamp != null && System.currentTimeMillis() >= expiryTimeStamp.getTime();
    }

    // Loaded lazily and nullable, so a key can exist without a silo.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "silo_id", nullable = true)
    public Silo getSilo() {
        return silo;
    }

    public void setSilo(Silo silo) {
        this.silo = silo;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pss_role_id", nullable = true)
    public PssRole getRole() {
        return role;
    }

    public void setRole(PssRole role) {
        this.role = role;
    }

    public boolean getAudit() {
        return audit;
    }

    public void setAudit(boolean audit) {
        this.audit = audit;
    }

    public String generateKeyAuditMessage() {
        // For USES_SYSTEM_ROLE the name of the PssRole is shown, so role must then be non-null;
        // for any other key role, the key role itself is shown. Example with no expiry: ":
        // name=cam, role=CAMERA_AGENT".
        String s =  ": name=" + this.name + ", role="+ (this.keyRole != ApiKeyRole.USES_SYSTEM_ROLE ? this.keyRole : this.role.getName());
        if (this.expiryTimeStamp != null) {
            s += ", expiry=" + this.expiryTimeStamp;
        }
        return s;
    }

}
