/*
 * Flattens the stored self-service settings, the system email properties and a list of
 * self-service profiles into one public-field object for the web API. The populating constructor
 * first fills the shared base fields through the superclass. It then copies the verification
 * expiry, the enable flags and the labels, and wraps three email configurations as typed template
 * entries. The no-argument constructor leaves every field at its default, so both lists stay null
 * until something assigns them.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.selfservice.SelfServiceProfile;
import com.albenex.pss.manager.model.selfservice.SelfServiceSettings;

import java.util.ArrayList;
import java.util.List;

public class SelfServiceSettingsAdto extends BaseSettingsAdto {
    public long verificationExpiryTimeMinutes;
    public List<SelfServiceEmailConfigAdto> templates;
    public List<SelfServiceProfileAdto> profiles;

    public boolean passwordResetEnabled;
    public boolean registrationEnabled;

    public String registrationTerms;
    public String passwordResetLabel;
    public String passwordResetLinkText;
    public String registerLabel;
    public String registerLinkText;
    public boolean emailNotificationEnabled;

    public SelfServiceSettingsAdto() {
    }

    public SelfServiceSettingsAdto(Settings systemSettings, boolean canEditAll, SelfServiceSettings settings, List<SelfServiceProfile> profileList) {
        super(systemSettings, canEditAll);
        profiles = new ArrayList<>();
        templates = new ArrayList<>();
        verificationExpiryTimeMinutes = settings.registrationVerificationExpiryTimeMinutes;
        // Templates are added in a fixed order: welcome, already registered, then password reset.
        // Each entry carries its template type next to the stored email configuration.
        templates.add(new SelfServiceEmailConfigAdto(SelfServiceLogic.TemplateType.WELCOME, settings.welcomeEmail));
        templates.add(new SelfServiceEmailConfigAdto(SelfServiceLogic.TemplateType.ALREADY_REGISTERED, settings.alreadyRegisteredEmail));
        templates.add(new SelfServiceEmailConfigAdto(SelfServiceLogic.TemplateType.PASSWORD_RESET, settings.passwordResetEmail));
        this.passwordResetEnabled = settings.passwordResetEnabled;
        this.passwordResetLabel = settings.passwordResetLabel;
        this.passwordResetLinkText = settings.passwordResetLinkText;
        this.registrationEnabled = settings.registrationEnabled;
        this.registrationTerms = settings.registrationTerms;
        this.registerLabel = settings.registerLabel;
        this.registerLinkText = settings.registerLinkText;
        // This flag is read from the system settings, not the self-service settings, so
        // systemSettings must have its email properties present.
        this.emailNotificationEnabled = systemSettings.getEmailProperties().enableNotifications;

        // A null profile list leaves profiles empty rather than null; otherwise each profile is
        // converted through SelfServiceProfileAdto.from.
        if (profileList != null) profileList.forEach(p -> profiles.add(SelfServiceProfileAdto.from(p)));
    }
}
