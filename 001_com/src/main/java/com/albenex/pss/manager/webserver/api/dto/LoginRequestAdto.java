/*
 * Holds what a client posts to log in: credentials, an optional password change, two-factor and
 * OAuth values, the realm and the browser's URLs. Each field is public and read directly, and the
 * XML root element name matches the class name.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "LoginRequestAdto")
public class LoginRequestAdto {

  @Schema(description = "Username that uniquely identifies a system user")
  public String userName;

  @Schema(description = "A secret used to verify the identity of the user")
  public String password;

  @Schema(
      description =
          "If set, then the login will expire unless a feed is constructed and polled with the query param userActive=true")
  public boolean autoLogoutIfInactive;

  @Schema(description = "New password. Only supplied if we are changing the users password during login")
  public String newPassword;

  @Schema(description = "Confirm new password must exactly match the value of newPassword. Only supplied if we are changing the users password during login")
  public String newPasswordConfirm;

  /**
   * The boolean fields are primitives, so any the request leaves out are false.
   */
  @Schema(description = "Set to true if login request is to use passthrough authentication")
  public boolean passthrough;

  @Schema(description = "Url prefix")
  public String urlPrefix;

  @Schema(description = "User agreement confirmed")
  public boolean userAgreementConfirmed;

  @Schema(description = "Two factor authentication code")
  public String tfaCode;

  @Schema(description = "Disable Csrf cookies")
  public boolean disableCsrfCookie;

  @Schema(description = "OAuth Access token")
  public String oauth2Token;

  @Schema(description = "OAuth Id token")
  public String idToken;

  @Schema(description = "OAuth auth code")
  public String oauthCode;

  @Schema(description = "Does the user require manual elevation")
  public boolean manualElevation;

  @Schema(description = "Realm Id")
  public String realmId;

  @Schema(description = "Requested URL from browser")
  @Hidden
  public String requestedUrl;

  @Schema(description = "Complete requested URL from browser")
  @Hidden
  public String originUrl;
}
