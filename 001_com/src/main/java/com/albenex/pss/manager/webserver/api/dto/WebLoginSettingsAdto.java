/*
 * Copies the web login settings from Settings into public fields: the login warning, the user
 * agreement text and title, the session timeout and the elevation options. The base class keeps
 * the settings and read-only flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class WebLoginSettingsAdto extends BaseSettingsAdto {

    public String loginWarning;
    public boolean requireUserAgreement;
    public String userAgreement;
    public String userAgreementTitle;
    public String userAgreementAcceptanceText;
    public int sessionTimeOut;
    public boolean elevationRequiresPassword;
    /**
     * Boxed, unlike sessionTimeOut, so it can carry no value.
     */
    public Integer elevationTimeoutMinutes;

    public WebLoginSettingsAdto(Settings settings, boolean readOnly) {
        super(settings, readOnly);
        this.loginWarning = settings.getWebLoginWarning();
        this.requireUserAgreement = settings.getRequireUserAgreement();
        this.userAgreement = settings.getWebLoginUserAgreement();
        this.userAgreementTitle = settings.getUserAgreementTitle();
        this.userAgreementAcceptanceText = settings.getUserAgreementAcceptanceText();
        this.sessionTimeOut = settings.getSessionTimeout();
        this.elevationTimeoutMinutes = settings.getElevationTimeoutMinutes();
        this.elevationRequiresPassword = settings.getElevationRequiresPassword();
    }
}
