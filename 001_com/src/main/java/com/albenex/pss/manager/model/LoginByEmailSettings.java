/*
 * Holds the email-login settings: the type, subject and body templates, and link expiry in
 * minutes. They are stored as JSON through the nested Hibernate user type. getDefault supplies a
 * complete default set, and equals and hashCode cover all four fields.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.Objects;

@SuppressWarnings("squid:S2160")
public class LoginByEmailSettings implements Serializable {
    private static final long serialVersionUID = 8052461468847263590L;
    public static final long DEFAULT_EXPIRY_MINS = 30;
    /**
     * ${siteHost}, ${loginUrl} and ${expirationTime} are placeholders left in the template text;
     * this class does not substitute them.
     */
    public static final String DEFAULT_LOGIN_SUBJECT = "${siteHost} login";
    public static final String DEFAULT_LOGIN_EMAIL = "Click the following link to login to ${siteHost}: ${loginUrl}.\n\n" +
            "This link is valid for ${expirationTime} min.\n";

    public static final String LOGIN_URL_CODE = "loginUrlCode";

    /**
     * Lets Hibernate map the settings to a JSON column through JsonUserType.
     */
    public static class LoginByEmailSettingsUserType extends JsonUserType<LoginByEmailSettings> {
        public LoginByEmailSettingsUserType() {
            super(LoginByEmailSettings.class);
        }
    }

    /**
     * A plain new instance has null templates and zero expiry; only getDefault fills every field.
     */
    public TwoFactorAuthenticationType type = TwoFactorAuthenticationType.DISABLED;
    public String subjectTemplate;
    public String contentTemplate;

    public long expiryTimeMinutes;

    /**
     * Returns a new instance on each call, so callers can modify the result without affecting
     * other users.
     */
    public static LoginByEmailSettings getDefault() {
        LoginByEmailSettings settings = new LoginByEmailSettings();
        settings.type = TwoFactorAuthenticationType.DISABLED;
        settings.subjectTemplate = DEFAULT_LOGIN_SUBJECT;
        settings.contentTemplate = DEFAULT_LOGIN_EMAIL;
        settings.expiryTimeMinutes = DEFAULT_EXPIRY_MINS;
        return settings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LoginByEmailSettings that = (LoginByEmailSettings) o;
        return expiryTimeMinutes == that.expiryTimeMinutes &&
                type == that.type &&
                Objects.equals(subjectTemplate, that.subjectTemplate) &&
                Objects.equals(contentTemplate, that.contentTemplate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, subjectTemplate, contentTemplate, expiryTimeMinutes);
    }
}
