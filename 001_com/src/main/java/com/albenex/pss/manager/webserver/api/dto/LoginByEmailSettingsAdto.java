/*
 * Carries the login-by-email settings to and from the web API: the two-factor type, the subject
 * and content templates, and the expiry time in minutes.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.LoginByEmailSettings;
import com.albenex.pss.manager.model.TwoFactorAuthenticationType;

public class LoginByEmailSettingsAdto {
  public TwoFactorAuthenticationType type;

  public String subjectTemplate;

  public String contentTemplate;

  public long expiryTimeMinutes;

  public LoginByEmailSettingsAdto() {
    // Nothing
  }

  /**
   * Copies the four fields one by one; a null argument throws NullPointerException on the first
   * read.
   */
  public LoginByEmailSettingsAdto(LoginByEmailSettings loginByEmailSettings) {
    this.type = loginByEmailSettings.type;
    this.subjectTemplate = loginByEmailSettings.subjectTemplate;
    this.contentTemplate = loginByEmailSettings.contentTemplate;
    this.expiryTimeMinutes = loginByEmailSettings.expiryTimeMinutes;
  }
}
