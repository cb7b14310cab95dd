/*
 * Builds the body sent back after a login attempt. On failure, updateForLoginFailure turns the
 * connection error carried by a PssLoginException into a LoginFailure code, a localised message
 * from the UI bundle, and the badName, noPermission and two-factor flags.
 * updateForNewPasswordInvalid covers a rejected new password. Neither update method clears the
 * fields it does not set, so values from an earlier call on the same object stay.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "LoginResponseAdto")
public class LoginResponseAdto {
  private static final Log LOG = Log.makeLog();

  @Schema(description = "Is login successful")
  public boolean success;

  @Schema(description = "Reason for login failure")
  public LoginFailure failure;

  @Schema(description = "Login failure message")
  public String errorMessage;

  @Schema(description = "Is login bad name")
  public boolean badName;

  @Schema(description = "Does login user have no permissions")
  public boolean noPermission;

  @Schema(description = "Is Password non persistent")
  public Boolean passwordChangeNotPersistent;

  /**
   * Failure codes sent to the client. Several errors share one code, so the client tells them
   * apart by errorMessage. Some codes also differ in name from the error they come from: a
   * suspended account becomes ACCOUNT_LOCKED, and a locked one becomes TOO_MANY_FAILURES.
   */
  public enum LoginFailure {
    AUTH_FAILED,
    ACCOUNT_LOCKED,
    NO_PERMISSION,
    TOO_MANY_FAILURES,
    TEMPORARY_PASSWORD_EXPIRED,
    PASSWORD_CHANGE_REQUIRED,
    NEW_PASSWORD_INVALID,
    VERSION_MISMATCH,
    SERVER_ERROR,
    UNKNOWN,
    TWO_FACTOR_AUTHENTICATION_REQUIRED,
    TWO_FACTOR_AUTHENTICATION_FAILED,
    LOGIN_BY_EMAIL_REQUIRED
  }

  /**
   * Created with each response and kept out of the OpenAPI description.
   */
  @Hidden
  public ApiInterfaceVersion interfaceVersion = new ApiInterfaceVersion();

  @Schema(description =  "User agreement text")
  public String userAgreement;

  @Schema(description =  "Is Password non persistent")
  public boolean twoFactorAuthenticationRequired;

  @Schema(description =  "Is Password non persistent")
  public String userAgreementTitle;

  @Schema(description =  "User agreement acceptance text")
  public String userAgreementAcceptanceText;

  @ArraySchema(schema = @Schema(description = "password rules"))
  public List<String> passwordComplexityRules;

  /**
   * uiBundle supplies each message text. logic is used only when the account has not accepted the
   * user agreement, to read the agreement texts from the settings.
   */
  public void updateForLoginFailure(
      PssLoginException reason, UiBundle.Accessor uiBundle, Logic logic) {
    // Starts at UNKNOWN so that a null connection error, or one with no case below, still reports
    // a failure; errorMessage is then left as it was.
    failure = LoginFailure.UNKNOWN;
    ServerConnectionException.ConErr err = reason.getConnectionError();
    if (err != null) {
      switch (err) {
        case AUTH_FAILED:
          {
            failure = LoginFailure.AUTH_FAILED;
            errorMessage = uiBundle.getString(UiBundle.Key.LoginAuthFailed);
            break;
          }

        case ACCOUNT_SUSPENDED:
          {
            failure = LoginFailure.ACCOUNT_LOCKED;
            errorMessage = uiBundle.getString(UiBundle.Key.LoginAccSuspended);
            break;
          }

        // The server's ACCOUNT_LOCKED is reported as TOO_MANY_FAILURES, while the ACCOUNT_LOCKED
        // code above is used for a suspended account.
        case ACCOUNT_LOCKED:
          {
            failure = LoginFailure.TOO_MANY_FAILURES;
            errorMessage = uiBundle.getString(UiBundle.Key.LoginAccLocked);
            break;
          }

        case ACCOUNT_NO_PERMISSIONS:
          {
            failure = LoginFailure.NO_PERMISSION;
            errorMessage = uiBundle.getString(UiBundle.Key.LoginAccNoPermission);
            noPermission = true;
            break;
          }

        case INVALID_USER_ACCOUNT:
          {
            failure = LoginFailure.AUTH_FAILED;
            errorMessage = uiBundle.getString(UiBundle.Key.LoginInvalidUser);
            break;
          }

        case TEMPORARY_PASSWORD_EXPIRED:
          {
            failure = LoginFailure.TEMPORARY_PASSWORD_EXPIRED;
            errorMessage = uiBundle.getString(UiBundle.Key.LoginTempPasswordExpired);
            break;
          }

        case PASSWORD_CHANGE_REQUIRED:
          {
            failure = LoginFailure.PASSWORD_CHANGE_REQUIRED;
            errorMessage = uiBundle.getString(UiBundle.Key.LoginPasswordReqChange);
            break;
          }

        case TWO_FACTOR_AUTHENTICATION_REQUIRED:
        {
          failure = LoginFailure.TWO_FACTOR_AUTHENTICATION_REQUIRED;
          errorMessage = uiBundle.getString(UiBundle.Key.LoginTwoFactorAuthenticationRequired);
          // Both two-factor cases set this flag, so it is true after a wrong code as well as when
          // a code is first needed.
          twoFactorAuthenticationRequired = true;
          break;
        }

        case TWO_FACTOR_AUTHENTICATION_FAILED:
        {
          failure = LoginFailure.TWO_FACTOR_AUTHENTICATION_FAILED;
          errorMessage = uiBundle.getString(UiBundle.Key.LoginTwoFactorAuthenticationFailed);
          twoFactorAuthenticationRequired = true;
          break;
        }

        case VERSION_UPGRADE:
          {
            failure = LoginFailure.VERSION_MISMATCH;
            errorMessage = uiBundle.getString(UiBundle.Key.LoginVersionUpgrade);
            break;
          }

        case CANNOT_CHANGE_PREDEFINED_PASSWORD:
          {
            failure = LoginFailure.AUTH_FAILED;
            errorMessage = uiBundle.getString(UiBundle.Key.LoginNoRecorderAdminPassword);
            break;
          }

        // Problems on the server side all share SERVER_ERROR and one generic message.
        case SCHEMA_CREATE_FAIL:
        case SCHEMA_UPGRADE_FAIL:
        case RESTART_REQUIRED:
        case INFRASTRUCTURE_DIR_ERROR:
        case FILE_SPACE_DIR_ERROR:
        case LOGIN_ERROR:
        case SERVER_INIT_FAILED:
        case SERVER_INITIALISING:
        case PGDATA_UPGRADE_REQUIRED:
          {
            failure = LoginFailure.SERVER_ERROR;
            errorMessage = uiBundle.getString(UiBundle.Key.LoginServerProblem);
            break;
          }

        case INCOMPATIBLE_CONNECTION:
        case CONNECTION_LOST:
        case CONNECTION_TIMEOUT:
        case ERROR_CONNECTING:
        case CLIENT_DISCONNECTED:
        case MULTIPLE_CONNECTIONS:
        case PERMISSION_ERROR:
        case FIRST_TIME_AUTH_FAIL:
          {
            // These connection errors are not expected at login, so each is logged as a warning
            // with the whole exception, and the user gets the generic connection message.
            LOG.warn("Unexpected login failure reason: %s (%s)", err, reason);

            // Fall back to unknown
            failure = LoginFailure.UNKNOWN;
            errorMessage = uiBundle.getString(UiBundle.Key.LoginConnectionProblem);
            break;
          }
        // Leaves failure at UNKNOWN and errorMessage untouched. Instead the response carries the
        // agreement text, title and acceptance text from the settings so the client can show them.
        case ACCOUNT_NOT_ACCEPTED_AGREEMENT:
        {
          userAgreement = logic.getSettings().getWebLoginUserAgreement();
          userAgreementTitle = logic.getSettings().getUserAgreementTitle();
          userAgreementAcceptanceText = logic.getSettings().getUserAgreementAcceptanceText();
          break;
        }

        case OAUTH2_SERVER_ERROR:
          {
            failure = LoginFailure.AUTH_FAILED;
            errorMessage = uiBundle.getString(UiBundle.Key.LoginOAuth2ServerProblem);
            break;
          }

        case AUTH_REALM_FAILED:
          {
            failure = LoginFailure.AUTH_FAILED;
            errorMessage = uiBundle.getString(UiBundle.Key.LoginAuthRealm);
            break;
          }

        case INVALID_REALM:
          {
            failure = LoginFailure.AUTH_FAILED;
            errorMessage = uiBundle.getString(UiBundle.Key.LoginInvalidRealm);
            break;
          }
        // A missing login email is reported as a server error, not as an authentication failure.
        case NO_LOGIN_EMAIL:
          {
            failure = LoginFailure.SERVER_ERROR;
            errorMessage = uiBundle.getString(UiBundle.Key.LoginNoEmail);
            break;
          }
        case LOGIN_BY_EMAIL:
          {
            failure = LoginFailure.LOGIN_BY_EMAIL_REQUIRED;
            errorMessage = uiBundle.getString(UiBundle.Key.LoginByEmailRequired);
            break;
          }

        // These two use the exception's own message instead of a bundle string. The break sits
        // outside the block but ends the case just the same.
        case LOGIN_INVALID_ADDRESS:
        case INVALID_CLIENT_CERT:
          {
            failure = LoginFailure.AUTH_FAILED;
            errorMessage = reason.getMessage();
          }
          break;
        default:
          break;
      }
    }
    // Runs for every input, including a null error. Only ACCOUNT_NO_PERMISSIONS sets noPermission
    // here; every other reason sets badName, e.g. TWO_FACTOR_AUTHENTICATION_REQUIRED or the
    // agreement case.
    if (err == ServerConnectionException.ConErr.ACCOUNT_NO_PERMISSIONS) {
      noPermission = true;
    } else {
      badName = true;
    }

  }

  /**
   * Sets only failure and errorMessage; success and the flags keep their values. The message is
   * stored as given, so a null clears the text.
   */
  public void updateForNewPasswordInvalid(String message) {
    failure = LoginFailure.NEW_PASSWORD_INVALID;
    errorMessage = message;
  }
}
