/*
 * Converts stored email settings into a web API form. Known SMTP properties are lifted out of the
 * generic property list into typed fields, and the rest stay in emailProperties. It also builds
 * the three self-service email templates, falling back to built-in defaults where none are stored,
 * and copies their enabled flags.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic;
import com.albenex.pss.manager.model.EmailProperties;
import com.albenex.pss.manager.model.EmailProperty;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class EmailPropertiesAdto extends BaseSettingsAdto {
    public boolean enableNotifications;
    public List<EmailProperty> emailProperties;
    public String emailUsername;
    public String emailPassword;
    public String emailFrom;
    public String smtpHost;
    public Integer smtpPort;
    public Boolean smtpAuth;
    public Boolean smtpStartTlsEnable;
    public Boolean smtpTrust;
    public List<SelfServiceEmailConfigAdto> templates;
    public Boolean firstLoginEnabled;
    public Boolean deviceStreamingEnabled;
    public Boolean storageWarningEnabled;
    public String emailTo;

    /**
     * The password argument is returned in emailPassword only when a stored password exists;
     * otherwise emailPassword is null.
     */
    public EmailPropertiesAdto(Settings settings, boolean readOnly, String password) {
        super(settings, readOnly);

        EmailProperties ep = settings.getEmailProperties();
        enableNotifications = ep.enableNotifications;

        emailProperties = new ArrayList<>();
        emailUsername = ep.emailUsername;
        emailPassword = StringUtil.isNotEmpty(ep.emailPassword) ? password : null;
        emailFrom = ep.emailFrom;

        // Entries with an empty name or value are dropped altogether. For example, mail.smtp.port
        // with value 587 sets smtpPort to 587 and is left out of the list, while an unknown name
        // such as mail.debug is kept in emailProperties. A repeated known name overwrites the
        // earlier value.
        if (ep.emailProperties != null) {
            for (EmailProperty emailProperty : ep.emailProperties) {
                if (StringUtil.isNotEmpty(emailProperty.property) && StringUtil.isNotEmpty(emailProperty.value)) {
                    switch (emailProperty.property) {
                        case "mail.smtp.host":
                            smtpHost = emailProperty.value;
                            break;
                        case "mail.smtp.port":
                            // Integer.parseInt throws NumberFormatException for a non-numeric
                            // port, which aborts construction.
                            smtpPort = Integer.parseInt(emailProperty.value);
                            break;
                        case "mail.smtp.auth":
                            smtpAuth = Boolean.parseBoolean(emailProperty.value);
                            break;
                        case "mail.smtp.starttls.enable":
                            smtpStartTlsEnable = Boolean.parseBoolean(emailProperty.value);
                            break;
                        case "mail.smtp.ssl.trust":
                            // The value is already known to be non-empty here, so any trust entry
                            // sets smtpTrust to true.
                            smtpTrust = StringUtil.isNotEmpty(emailProperty.value);
                            break;
                        default:
                            emailProperties.add(emailProperty);
                    }
                }
            }
        }

        // Always builds three templates in this order, each falling back to its EmailProperties
        // default when nothing is stored.
        templates = new ArrayList<>();
        templates.add(new SelfServiceEmailConfigAdto(SelfServiceLogic.TemplateType.FIRST_LOGIN, ep.firstLoginEmail != null ?
                ep.firstLoginEmail : EmailProperties.DEFAULT_FIRST_LOGIN_CONFIG));
        templates.add(new SelfServiceEmailConfigAdto(SelfServiceLogic.TemplateType.DEVICE_STREAMING, ep.deviceStreamingEmail != null ?
                ep.deviceStreamingEmail : EmailProperties.DEFAULT_DEVICE_STREAM_CONFIG));
        templates.add(new SelfServiceEmailConfigAdto(SelfServiceLogic.TemplateType.STORAGE_WARNING, ep.storageWarningEmail != null ?
                ep.storageWarningEmail : EmailProperties.DEFAULT_STORAGE_WARNING_CONFIG));
        firstLoginEnabled = ep.firstLoginEnabled;
        deviceStreamingEnabled = ep.deviceStreamingEnabled;
        storageWarningEnabled = ep.storageWarningEnabled;
    }
}
