/*
 * Handles time-based one-time codes (HMAC-SHA1, 30-second steps, six digits) and login-by-email
 * links for users. Per-user policy is resolved from global settings and roles. loginValidate
 * checks a submitted code or flags a keyless user who must have one. sendLoginEmail then creates a
 * temporary access URL, audits and stores it on a background executor, and mails it using
 * FreeMarker templates cached from the login-by-email settings. initialise must run before keys
 * can be generated, and a config listener rebuilds the template cache whenever those settings
 * change.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.notification.MessageService;
import com.albenex.pss.manager.logic.notification.NotificationException;
import com.albenex.pss.manager.logic.notification.NotificationMessage;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.LoginByEmailSettings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.RoleTwoFactorAuthenticationType;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.TwoFactorAuthenticationType;
import com.albenex.pss.manager.model.monitor.TwoFactorAuthenticationWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.PssStringUtil;
import com.albenex.pss.rug.freemarker.FmLayout;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpCookies;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

public class TwoFactorAuthenticationLogic extends BaseLogic {
  
  private static final int KEYGEN_BITSIZE = 256; //Bit-size of the generated secret key
  private static final String ALGORITHM_TYPE = "HmacSHA1"; // HMAC SHA1 (Hash-based message authentication code)
  private static final int SIX_LENGTH_PASS_MOD = 1000000; //modulus value to get a 6 digit password
  private static final int PASS_REFRESH_TIME = 30000; //time in ms for which the password is valid

  private static final String TEMPLATE_NAME_SUBJECT="loginEmail_subject";
  private static final String TEMPLATE_NAME_CONTENT="loginEmail_content";

  /**
   * Holds at most the subject and content templates, keyed by the two template names; every read
   * and write goes through lock, since rebuildCaches can run on a listener thread while emails
   * render.
   */
  private final Map<String,Template> emailTemplates;
  
  private KeyGenerator keygen;
  /**
   * False until initialise succeeds and again after shutdown; while false, generateKey returns
   * null.
   */
  private boolean enabled;
  private final Object lock = new Object();

  private final PssServerListener.ConfigChangeListener listener;
  private final ExecutorService executorService = Executors.newCachedThreadPool(
      new ThreadUtil.NamedThreadFactory(new ThreadUtil.FixedThreadNamer("tfa-auth", false), true, 0L));

  private static final Log LOG = Log.makeLog();
    
  public TwoFactorAuthenticationLogic(
      Logic logic, PssServerListenerSet listeners) {
    super(logic, listeners);
    this.emailTemplates = new HashMap<>();
    // Only login-by-email setting changes matter here, because only the cached email templates
    // depend on config.
    this.listener = changes -> {
      if (changes.loginByEmailSettingsChanged) {
        rebuildCaches();
      }
    };
    listeners.addServerListener(this.listener);
  }
  
  public void initialise() {
    try {
      // A failure here leaves the object shut down: listener removed and executor stopped.
      this.keygen = KeyGenerator.getInstance(ALGORITHM_TYPE);
      this.keygen.init(KEYGEN_BITSIZE);
      this.enabled = true;
      rebuildCaches();
    } catch (NoSuchAlgorithmException ex) {
      raiseSystemWarning(Warning.WarningCode.TWO_FACTOR_AUTHENTICATION_GENERATION_FAIL,
          UiBundle.Key.TwoFactorAuthenticationWarningCreateKeyGenTitle,
          UiBundle.Key.TwoFactorAuthenticationWarningCreateKeyGenDescription);
      shutdown();
    }
  }

  public void shutdown() {
    enabled = false;
    keygen = null;
    listeners.removeServerListener(listener);
    executorService.shutdownNow();
  }

  public void rebuildCaches() {
    // Clearing and refilling happen under the same lock as renderTemplate's lookup, so a render
    // sees either the old or the new entries, never a mix from two rebuilds. If building fails,
    // the map stays empty or partly filled and renderTemplate returns its placeholder text.
    synchronized (lock) {
      LOG.info("Rebuilding cache");
      emailTemplates.clear();
      LoginByEmailSettings settings = logic.getSettings().getLoginByEmailSettings();
      if (settings!=null) {
        try {
          createTemplate(settings);
        } catch (Exception e) {
          LOG.error(e, "Error building email templates");
        }
      }
    }
  }

  /**
   * Returns a fresh random 256-bit HMAC key, or null when initialise has not succeeded or shutdown
   * has run.
   */
  public Key generateKey() {
    if (enabled) {
      return keygen.generateKey();
    } else {
      return null;
    }
  }

  public String generateSecretKey() {
    Key key = generateKey();
    if (key==null) {
      return null;
    }
    // A 32-byte key encodes to 56 Base32 characters, of which the last 4 are '=' padding, so the
    // stored secret is 52 characters.
    String keyStr = new Base32().encodeToString(key.getEncoded());
    return StringUtil.stripFromEnd(keyStr, '=');
  }

  public String generateUserLabel(String label) {
    // The caller must append the secret after "secret=", so the result is only a prefix of the
    // otpauth URI.
    return String.format("otpauth://totp/%s?secret=", label);
  }

  private int
  generatePassword(String twoFactorAuthenticationKey, Date date) {
    // Integer division buckets time into 30-second steps, e.g. 95,000 ms gives counter 3, the same
    // as 90,000 ms.
    long counter = date.getTime() / PASS_REFRESH_TIME;
    byte[] encodedauthpass = new Base32().decode(twoFactorAuthenticationKey);
    Key key = new SecretKeySpec(encodedauthpass, ALGORITHM_TYPE);
    Mac mac;
    try {
      mac = Mac.getInstance(ALGORITHM_TYPE);
      mac.init(key);
    } catch (NoSuchAlgorithmException | InvalidKeyException ex) {
      raiseSystemWarning(Warning.WarningCode.TWO_FACTOR_AUTHENTICATION_GENERATION_FAIL,
          UiBundle.Key.TwoFactorAuthenticationWarningTimedPasswordTitle,
          UiBundle.Key.TwoFactorAuthenticationWarningTimedPasswordDescription);
      return 0;
    }
    ByteBuffer buffer = ByteBuffer.allocate(8);
    // The counter is written big-endian into all 8 bytes, which is the message that gets HMAC'd.
    buffer.putLong(0,counter);
    byte[] hmac = mac.doFinal(buffer.array());
    // Dynamic truncation: the low 4 bits of the last byte pick an offset from 0 to 15. A SHA1 HMAC
    // is 20 bytes, so reading 4 bytes from offset + 0..3 stays in bounds.
    int offset = hmac[hmac.length - 1] & 0xF;
    // Reuses the first 4 bytes of the buffer to assemble the selected bytes as a big-endian int.
    for (int i = 0; i < 4; ++i) {
      buffer.put(i, hmac[i + offset]);
    }
    // Clearing the sign bit keeps the value non-negative before the modulus. For example,
    // 1234567890 % 1000000 gives 567890; results below 100000 have fewer than six digits as an
    // int.
    int hotp = buffer.getInt(0) & 0x7fffffff;
    return hotp % SIX_LENGTH_PASS_MOD;
  }

  public void loginValidate(AuthenticateCredentials credentials, AuthenticateResult result) throws PssLoginException {
    // Some login methods bypass the code check entirely, including the mandatory-without-key
    // flagging below.
    if (credentials.getLoginMethodSkipsTfa()) {
      return;
    }
    LoginByEmailSettings settings = logic.getSettings().getLoginByEmailSettings();
    // A code is demanded only when policy is not DISABLED and the user already has a key. A user
    // without a key falls through to the mandatory check instead.
    if (shouldValidateTfaForUserLogin(result.getPssUser())) {
      /* User needs 2FA - check the login code */
      if (StringUtil.isEmpty(credentials.getTfaCode())) {
        /* Stop authentication until a 2FA code is supplied */
        throw new PssLoginException(ServerConnectionException.ConErr.TWO_FACTOR_AUTHENTICATION_REQUIRED,
            "Two factor authentication is required: " + credentials);
      }
      // Throws on a wrong code, so the lines after it run only for a valid one.
      validateCode(
          result.getPssUser().getTwoFactorAuthenticationKey(),
          credentials.getTfaCode(),
          result.getPssUser());
      // The TFA flag on the result is set here only when the login-by-email type is DISABLED.
      if (settings.type==TwoFactorAuthenticationType.DISABLED) {
        result.setLoggedInWithTfa(true);
      }
    } else if (getTwoFactorAuthenticationTypeForUser(result.getPssUser())==RoleTwoFactorAuthenticationType.MANDATORY) {
      /* 2FA is mandatory but the user has no key yet */
      result.addSpecialLoginMode(1);
    }
  }

  /* Accepts the code for the current or the previous time step */
  public void validateCode(String tfaKey, String tfaCode, PssUserOrGroup user) throws PssLoginException {
    int code;
    try {
      // Parsing as an int drops leading zeros, so "012345" and "12345" both become 12345 and match
      // a generated value of 12345.
      code = Integer.parseInt(tfaCode);
    } catch (NumberFormatException ex) {
      throw new PssLoginException(
          ServerConnectionException.ConErr.TWO_FACTOR_AUTHENTICATION_FAILED,
          "Two factor authentication has failed: " + user.getUsername());
    }
    Date now = new Date();
    // Checking now and one step earlier means a code stays valid for 30 to 60 seconds. For
    // example, at 59,000 ms counters 1 and 0 are both accepted.
    if (code!=generatePassword(tfaKey, now)) {
      if (code!=generatePassword(tfaKey, new Date(now.getTime() - PASS_REFRESH_TIME))) {
        throw new PssLoginException(
            ServerConnectionException.ConErr.TWO_FACTOR_AUTHENTICATION_FAILED,
            "Two factor authentication has failed: " + user.getUsername());
      }
    }
  }

  public boolean shouldValidateTfaForUserLogin(PssUserOrGroup user) {
    // Needs both a non-DISABLED policy and a stored key; a user under MANDATORY policy with no key
    // yet returns false here.
    return (getTwoFactorAuthenticationTypeForUser(user)!=RoleTwoFactorAuthenticationType.DISABLED
        && user.hasTwoFactorAuthenticationKey());
  }

  public boolean canUserDisableTfa(PssUserOrGroup user) {
    return getTwoFactorAuthenticationTypeForUser(user)==RoleTwoFactorAuthenticationType.OPTIONAL;
  }

  public boolean canUserViewTfaDetails(PssUserOrGroup user) {
    return getTwoFactorAuthenticationTypeForUser(user)!=RoleTwoFactorAuthenticationType.DISABLED;
  }

  public boolean canUserSetTfaKey(PssUserOrGroup user) {
    /* Same as above */
    return canUserViewTfaDetails(user);
  }

  /**
   * Null users resolve to DISABLED. Otherwise the global type decides, and in PER_ROLE mode the
   * strongest role wins.
   */
  private RoleTwoFactorAuthenticationType getTwoFactorAuthenticationTypeForUser(PssUserOrGroup user) {
    if (user==null) {
      return RoleTwoFactorAuthenticationType.DISABLED;
    }
    TwoFactorAuthenticationType twoFactorAuthenticationType = getSettings().getTwoFactorAuthenticationType();
    switch (twoFactorAuthenticationType) {
      case PER_ROLE: {
        /* If a user is an admin, they can override 2FA */
        Collection<PssRole> roles = logic.userAndGroupLogic().getRolesForUser(user);
        boolean isAdmin = PssSubject.fromRoles(roles).isAdmin();
        RoleTwoFactorAuthenticationType result = RoleTwoFactorAuthenticationType.DISABLED;
        // The first MANDATORY role ends the scan. For example, roles [OPTIONAL, MANDATORY] give
        // MANDATORY for a non-admin and OPTIONAL for an admin. With only OPTIONAL or DISABLED
        // roles, any OPTIONAL role gives OPTIONAL.
        for (PssRole role : roles) {
          if (role.getTwoFactorAuthenticationType()==RoleTwoFactorAuthenticationType.MANDATORY) {
            if (isAdmin) {
              return RoleTwoFactorAuthenticationType.OPTIONAL;
            } else {
              return RoleTwoFactorAuthenticationType.MANDATORY;
            }
          } else if (role.getTwoFactorAuthenticationType()==RoleTwoFactorAuthenticationType.OPTIONAL) {
            result = RoleTwoFactorAuthenticationType.OPTIONAL;
          }
        }
        /* Nothing is manditory, just OPTIONAL or DISABLED */
        return result;
      }

      case MANDATORY: {
        // Admins are never forced here either: global MANDATORY becomes OPTIONAL for them.
        if (logic.userAndGroupLogic().isAdmin(user)) {
          return RoleTwoFactorAuthenticationType.OPTIONAL;
        } else {
          return RoleTwoFactorAuthenticationType.MANDATORY;
        }
      }
        
      case DISABLED:
        return RoleTwoFactorAuthenticationType.DISABLED;
        
      default:
        throw new Error("Unknown TwoFactorAuthenticationType: " + twoFactorAuthenticationType);
    }
  }

  protected void raiseSystemWarning(
      Warning.WarningCode warningCode,
      UiBundle.Key title, UiBundle.Key description) {
    // The warning is logged with its text resolved through the server bundle, then added to the
    // logic's warning list.
    LOG.error("raiseSystemWarning: %s, %s, %s",
        warningCode,
        logic.getServerBundle().formatString(title), logic.getServerBundle().formatString(description));
    TwoFactorAuthenticationWarning failure = new TwoFactorAuthenticationWarning(
        warningCode,
        title, description);
    logic.addWarning(failure);
  }

  /**
   * Returns false rather than throwing, for a null address or any failure along the way;
   * sendLoginEmail turns false into a login error. The access URL is created before the address
   * check.
   */
  public boolean sendEmail(String emailAddress, AuthenticateResult result, String requestedUrl, String loginUrlCode) {
    try {
      LoginByEmailSettings settings = logic.getSettings().getLoginByEmailSettings();
      TemporaryAccessUrl temporaryAccessUrl = createTemporaryAccessUrl(
          settings, emailAddress, result, requestedUrl, loginUrlCode);
      MessageService emailService = getEmailService();
      if (emailAddress==null) {
        return false;
      }
      LOG.info("Sending %s email for %s",
          "login", emailAddress);
      NotificationMessage message = createNotificationMessage(emailAddress, getLoginUrlForEmail(temporaryAccessUrl), settings.expiryTimeMinutes);
      emailService.send(message);
      return true;
    } catch (Throwable e) {
      LOG.error(e, "There was an error sending an email to %s", emailAddress);
      return false;
    }
  }

  String getLoginUrlForEmail(TemporaryAccessUrl temporaryAccessUrl) {
    // Produces an absolute server URI ending in "/access/" followed by the link's random path.
    return getLogic().getWebServerController().getServerUri(
        "/access/" + temporaryAccessUrl.getUrlPath());
  }

  TemporaryAccessUrl createTemporaryAccessUrl(
      LoginByEmailSettings settings,
      String emailAddress, AuthenticateResult result, String requestedUrl, String loginUrlCode) {
    // Expiry is counted from creation, e.g. 15 minutes in settings gives a link valid until 15
    // minutes from now.
    Instant expires = Instant.now().plus(settings.expiryTimeMinutes, ChronoUnit.MINUTES);
    TemporaryAccessUrl accessUrl = new TemporaryAccessUrl();
    accessUrl.setRecipientEmail(emailAddress);
    accessUrl.setType(TemporaryAccessUrl.AccessUrlType.LOGIN_BY_EMAIL);
    accessUrl.setExpiryDate(Date.from(expires));
    // Password and TFA flags are copied so buildAuthenticateResult can restore them when the link
    // is used. The requested URL and the browser's login code are kept in the text and title
    // fields.
    accessUrl.setUser(result.getPssUser());
    accessUrl.createPath(30);
    accessUrl.setLoggedInWithPassword(result.getLoggedInWithPassword());
    accessUrl.setLoggedInWithTfa(result.isLoggedInWithTfa());
    accessUrl.setText(requestedUrl);
    accessUrl.setTitle(loginUrlCode);
    
    return saveAndLogTemporaryAccessUrl(result.getPssUser().getUsername(), accessUrl);
  }

  TemporaryAccessUrl saveAndLogTemporaryAccessUrl(String username, TemporaryAccessUrl accessUrl) {
    // Auditing and saving run on the executor thread with their own context and commit, so this
    // returns the object before it is persisted.
    executorService.submit(() -> {
      try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
        // The audit text uses a short, date-only format of the expiry in the server's default
        // locale.
        String expiryStr = DateFormat.getDateInstance(DateFormat.SHORT).format(accessUrl.getExpiryDate());
        String path = accessUrl.getUrlPath();
        AuditEntry entry = AuditLog.event(
            null,
            AuditEntry.EventType.LOGIN_BY_EMAIL,
            "Create " + accessUrl.getType() + " url for " + username + ": expires " + expiryStr
            + ", path: " + path);
        logic.log(entry);
    
        ctxt.db.temporaryAccessUrls.save(accessUrl);
        ctxt.commit();
      }
    });
    return accessUrl;
  }

  /**
   * A null service becomes a NotificationException, which sendEmail catches and reports as false.
   */
  private MessageService getEmailService() throws NotificationException {
    MessageService emailService = logic.notificationLogic().getEmailService();
    if (emailService==null) {
      LOG.error("The email service is offline");
      throw new NotificationException("Email service is offline",
          NotificationException.NotificationFailureCause.SERVER_ERROR);
    }
    return emailService;
  }

  private NotificationMessage createNotificationMessage(String emailAddress, String loginUrl, long expirationTime) throws Throwable {
    NotificationMessage message = new NotificationMessage();
    message.setTo(emailAddress);
    Map<String, Object> model = new HashMap<>();
    // These five model keys are the variables the configured subject and content templates can
    // reference.
    model.put("siteName", Brand.getProductName());
    model.put("siteUrl", getLogic().getWebServerController().getServerUri("/"));
    // siteHost is just the host part of the server root URI; a malformed URI throws here and fails
    // the send.
    model.put("siteHost", new URL(getLogic().getWebServerController().getServerUri("/")).getHost());
    model.put("loginUrl", loginUrl);
    model.put("expirationTime", expirationTime);
    message.setSubject(renderTemplate(TEMPLATE_NAME_SUBJECT, model));
    message.setContent(renderTemplate(TEMPLATE_NAME_CONTENT, model));
    return message;
  }

  private String renderTemplate(String name, Map<String, Object> model) throws Throwable {
    Template template;
    // Only the lookup is locked; rendering works on the fetched Template outside the lock.
    synchronized (lock) {
      template = this.emailTemplates.get(name);
    }
    if (template != null) {
      try {
        try (StringWriter writer = new StringWriter()) {
          template.process(model, writer);
          return writer.toString();
        }
      } catch (Throwable e) {
        LOG.error(e, "Error processing email template");
        throw e;
      }
    } else {
      // Missing templates, for example after a failed rebuild, still yield a sendable placeholder
      // instead of an error.
      return "[no template for " + name + "]";
    }
  }
  
  private void createTemplate(LoginByEmailSettings loginByEmailSettings) throws IOException {
    // A fresh configuration and string loader per rebuild means templates are compiled only from
    // the current settings strings.
    Configuration config = new Configuration(FmLayout.FREEMARKER_VERSION);
    StringTemplateLoader loader = new StringTemplateLoader();
    loader.putTemplate(TEMPLATE_NAME_SUBJECT, loginByEmailSettings.subjectTemplate);
    loader.putTemplate(TEMPLATE_NAME_CONTENT, loginByEmailSettings.contentTemplate);
    config.setTemplateLoader(loader);
    this.emailTemplates.put(TEMPLATE_NAME_SUBJECT, config.getTemplate(TEMPLATE_NAME_SUBJECT));
    this.emailTemplates.put(TEMPLATE_NAME_CONTENT, config.getTemplate(TEMPLATE_NAME_CONTENT));
  }

  public void sendLoginEmail(
      AuthenticateResult result,
      String requestedUrl, String loginUrlCode, String originUrl,
      boolean hasCustomUrlPrefix, UiBundle.Accessor uiBundle)
      throws PssLoginException {
    if (!isLoginByEmailEnabledForUser(result.getPssUser())) {
      return;
    }
    // A result flagged by loginValidate as needing a key gets another mode bit and no email.
    if (result.getSpecialLoginMode()==1) {
      result.addSpecialLoginMode(64);
      return;
    }
    /* Check we can produce a valid link */
    checkValidUrlRequest(originUrl, hasCustomUrlPrefix, uiBundle);
    // Removes the user's previous login-by-email link before a new one is made.
    cleanObsoleteLoginEmailLink(result.getPssUser());
    String email = result.getPssUser().getEmail();
    if (sendEmail(email, result, requestedUrl, loginUrlCode)) {
      // The login stays pending until the emailed link is used.
      result.setWaitingLoginConfirmation(true);
    } else {
      /* Failed to send the email, kill the login */
      throw new PssLoginException(ServerConnectionException.ConErr.NO_LOGIN_EMAIL,
          "The email could not be sent to: " + (email==null ? "(no email)" : email));
    }
  }

  public AuthenticateResult buildAuthenticateResult(PssHibernateThreadContext ctxt, TemporaryAccessUrl accessUrl) {
    AuditUser auditUser = ctxt.db.auditUsers.findOrCreateForEmail(accessUrl.getRecipientEmail());
    // Reloads the user by id through the supplied context rather than using the entity stored on
    // the link.
    PssUserOrGroup user = ctxt.db.pssUsersAndGroups.getById(accessUrl.getUser().getId(), true);
    AuthenticateResult result = new AuthenticateResult(auditUser, user, accessUrl.isLoggedInWithPassword());
    result.setLoggedInWithTfa(accessUrl.isLoggedInWithTfa());
    // A result rebuilt from a link also starts out waiting for confirmation.
    result.setWaitingLoginConfirmation(true);
    return result;
  }

  public String initialiseLoginEmailCookie(HttpServletRequest request, HttpServletResponse response) {
    // Makes a random 24-character code of lowercase letters and digits, which is returned to be
    // stored on the access URL as its title.
    String loginUrlCode = PssStringUtil.createRandomKey("0123456789abcdefghijklmnopqrstuvwxyz", 24);
    Cookie loginUrlCookie = HttpCookies.setOrUpdateCookie(request, response, "loginUrlCode", loginUrlCode, request.isSecure(), true, logic.getInitSettings().getWebHttpSameSiteCookies() );
    // Cookie lifetime is in seconds, so minutes are multiplied by 60; 15 minutes gives 900
    // seconds, matching the link expiry.
    loginUrlCookie.setMaxAge((int) (60L * logic.getSettings().getLoginByEmailSettings().expiryTimeMinutes));
    return loginUrlCode;
  }

  private void cleanObsoleteLoginEmailLink(PssUserOrGroup user) {
    try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
      TemporaryAccessUrl accessUrl = ctxt.db.temporaryAccessUrls.findByUserAndType(user, TemporaryAccessUrl.AccessUrlType.LOGIN_BY_EMAIL);
      // Deletes at most the one link the lookup returns, then commits even when nothing was found.
      if (accessUrl!=null) {
        ctxt.db.temporaryAccessUrls.delete(accessUrl);
      }
      ctxt.commit();
    }
  }

  private boolean isLoginByEmailEnabledForUser(PssUserOrGroup user) {
    if (user==null) {
      return false;
    }
    LoginByEmailSettings loginSettings = getSettings().getLoginByEmailSettings();
    // Uses the login-by-email type, which is separate from the 2FA type resolved above, and in
    // PER_ROLE mode role-level email flags instead of 2FA types.
    TwoFactorAuthenticationType twoFactorAuthenticationType = loginSettings.type;
    switch (twoFactorAuthenticationType) {
      case PER_ROLE: {
        Collection<PssRole> roles = logic.userAndGroupLogic().getRolesForUser(user);
        for (PssRole role : roles) {
          if (role.isRequiresLoginByEmail()) {
            return true;
          }
        }
        return false;
      }
      case MANDATORY:
        return true;
      case DISABLED:
        return false;
      default:
        throw new Error("Unknown TwoFactorAuthenticationType: " + twoFactorAuthenticationType);
    }
  }

  public void checkValidUrlRequest(String originUrl, boolean hasCustomUrlPrefix, UiBundle.Accessor uiBundle)
      throws PssLoginException {
    PublicAddressConfig webPublicAddress = logic.getSettings().vdsSettings().getWebServerConfig().getWebPublicAddress();
    // With no configured public address or an empty origin, no valid link could be built, so
    // login-by-email is refused.
    if (webPublicAddress==null || StringUtil.isEmpty(originUrl)) {
      throw new PssLoginException(ServerConnectionException.ConErr.LOGIN_INVALID_ADDRESS,
          uiBundle.getString(UiBundle.Key.LoginByEmailNoPublicAddress));
    }
    /* The request must come from the configured public address */
    String originHost = hostOf(originUrl);
    if (!hasCustomUrlPrefix && originHost!=null && originHost.equalsIgnoreCase(webPublicAddress.parse().host)) {
      return;
    } else {
      throw new PssLoginException(ServerConnectionException.ConErr.LOGIN_INVALID_ADDRESS,
          uiBundle.formatString(UiBundle.Key.LoginByEmailWrongAddress, webPublicAddress.url));
    }
  }

  private static String hostOf(String url) {
    try {
      // A string without a scheme such as "pss.example" parses with no host, so the trimmed input
      // itself is used. Unparseable input gives null and so fails the check.
      String host = new URI(url.trim()).getHost();
      return host==null ? url.trim() : host;
    } catch (URISyntaxException ex) {
      return null;
    }
  }

}
