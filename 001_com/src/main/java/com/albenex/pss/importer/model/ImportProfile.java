/*
 * Persistent import profile with a name, description and settings object, plus commit and confirm
 * file templates, an automatic flag, an auth key and a secret. fromAdto builds a detached instance
 * from the web API form: it parses the settings from JSON and encrypts the secret unless it equals
 * the no-change marker. The settings object is stored in one column through its own user type.
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.importer.profile.ImportProfileAdto;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Entity;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;
import org.hibernate.type.SqlTypes;

@Entity
public class ImportProfile extends SerializableHibernateEntity {
    private static final long serialVersionUID = -8733425201272175108L;

    @AuditIdentifier
    private String name;
    private String description;
    /**
     * Persisted through ImportProfileAdto's nested user type, not as separate columns.
     */
    private ImportProfileAdto profile;
    private String commitFilePathTemplate;
    private String confirmFilePathTemplate;
    private String confirmFileTemplate;
    private boolean automatic;
    private String authKey;
    /**
     * Holds either an encrypted secret or, when fromAdto received the no-change marker, that
     * marker string itself.
     */
    private String secret;

    /**
     * Public no-argument constructor used by JPA; it leaves every field null or false.
     */
    public ImportProfile() {

    }

    /**
     * The auth key and secret are not set here; fromAdto sets them afterwards.
     */
    public ImportProfile(String name, String description, ImportProfileAdto profile, boolean automatic,
                         String commitFilePathTemplate, String confirmFilePathTemplate, String confirmFileTemplate) {
        this.name = name;
        this.description = description;
        this.profile = profile;
        this.automatic = automatic;
        this.commitFilePathTemplate = commitFilePathTemplate;
        this.confirmFilePathTemplate = confirmFilePathTemplate;
        this.confirmFileTemplate = confirmFileTemplate;
    }

    /**
     * The declared exceptions are not caught here, so no profile is returned when they occur. The
     * result is not persisted by this method.
     */
    public static ImportProfile fromAdto(Logic logic, com.albenex.pss.manager.webserver.api.dto.ImportProfileAdto adto) throws ScrambleKeyMissingException, EncryptionFailureException {
        // A null adto.profile gives a null settings object, because Gson returns null for null
        // JSON input.
        ImportProfileAdto profile = MetadataGsonBuilder.createWebApiGson(true).fromJson(adto.profile, ImportProfileAdto.class);
        ImportProfile newProfile = new ImportProfile(adto.name, adto.description, profile, adto.automatic, adto.commitFilePathTemplate,
                adto.confirmFilePathTemplate, adto.confirmFileTemplate);
        // With no id in the form, the entity keeps its default id, so the result stands for a new
        // profile; otherwise it carries the existing id.
        if (adto.id != null) {
            newProfile.setId(adto.id);
        }
        newProfile.setAuthKey(adto.authKey);
        String crsSecret = adto.secret;
        // a secret equal to this marker keeps the stored value unencrypted as-is
        if (!StringUtil.areEqual(crsSecret, "-(noChange)-")) {
            // Every value except the marker goes through the certificate logic's encryptor before
            // it is stored.
            crsSecret = logic.certificateLogic().getEncryptor().encrypt(adto.secret);
        }
        newProfile.setSecret(crsSecret);
        return newProfile;
    }

    @JdbcTypeCode(SqlTypes.CLOB)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JdbcTypeCode(SqlTypes.CLOB)
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The settings object is read and written as a single value by the named user type.
     */
    @Type(ImportProfileAdto.ImportProfileUserType.class)
    public ImportProfileAdto getProfile() {
        return profile;
    }

    public void setProfile(ImportProfileAdto profile) {
        this.profile = profile;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    @JdbcTypeCode(SqlTypes.CLOB)
    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    /**
     * Returns the value as stored, which is the encrypted form or the no-change marker, never
     * decrypted here.
     */
    @JdbcTypeCode(SqlTypes.CLOB)
    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    @JdbcTypeCode(SqlTypes.CLOB)
    public String getCommitFilePathTemplate() {
        return commitFilePathTemplate;
    }

    public void setCommitFilePathTemplate(String commitFilePathTemplate) {
        this.commitFilePathTemplate = commitFilePathTemplate;
    }

    @JdbcTypeCode(SqlTypes.CLOB)
    public String getConfirmFilePathTemplate() {
        return confirmFilePathTemplate;
    }

    public void setConfirmFilePathTemplate(String confirmFilePathTemplate) {
        this.confirmFilePathTemplate = confirmFilePathTemplate;
    }

    @JdbcTypeCode(SqlTypes.CLOB)
    public String getConfirmFileTemplate() {
        return confirmFileTemplate;
    }

    public void setConfirmFileTemplate(String confirmFileTemplate) {
        this.confirmFileTemplate = confirmFileTemplate;
    }

}
