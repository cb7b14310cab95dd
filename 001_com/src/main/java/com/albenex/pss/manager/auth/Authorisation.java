package com.albenex.pss.manager.auth;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Principals;

import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class Authorisation {
  private static final Log LOG = Log.makeLog();

  private static final String APP_NAME = "pss";

  private static final boolean DEBUG = false;

  // The Windows Security ID for the group 'Administrators'
  private static final String NT_SID_ADMINISTRATORS = "S-1-5-32-544";

  /**
   * Shared by all callers; every access goes through synchronized static methods so only one login
   * context exists at a time.
   */
  private static LoginContext loginContext;

  /**
   * Setup custom {@link Configuration} to describe the login modules available
   * to PSS.
   */
  static {
    // Installs the configuration JVM-wide on first use of this class, replacing any other
    // configuration for every LoginContext in the process.
    Configuration.setConfiguration(new PssConfiguration());
  }

  /**
   * A {@link Configuration} subclass that returns the configuration
   * {@link AppConfigurationEntry}s when queried for the application name of
   * {@link Authorisation#APP_NAME}.
   */
  public static class PssConfiguration extends Configuration {
    /** The login modules available for PSS to use. */
    private AppConfigurationEntry[] pssAppConfiguration;

    public PssConfiguration() {
      pssAppConfiguration = new AppConfigurationEntry[] { OsUtil.getLoginAppConfigurationEntry(DEBUG) };
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String appName) {
      // We have one login module defined.
      if (appName.equals(APP_NAME)) {
        // Callers get the same array each time, so changing its contents changes it for every
        // later login.
        return pssAppConfiguration;
      }
      // Any other application name has no login modules.
      return null;
    }
  };

  /**
   * Perform the login process. On success, a new subject is returned.
   *
   * @return A successful login Subject.
   * @throws LoginException
   */
  private synchronized static Subject login() throws LoginException {
    // Any earlier context is dropped first so at most one user is logged in.
    logout();

    loginContext = new LoginContext(APP_NAME);
    loginContext.login();
    return loginContext.getSubject();
  }

  /**
   * Check to see if a user is already logged in, and if not, perform the login
   * procedure and return the newly created {@link Subject}.
   */
  public static synchronized Subject loginIfRequired() throws LoginException {
    Subject s = getLoginSubject();
    if (s == null) {
      // Only logs in when no context exists yet; a context whose login left no subject also leads
      // to a fresh login.
      s = login();
    }
    return s;
  }

  public static synchronized Subject getLoginSubject() {
    if (loginContext != null) {
      return loginContext.getSubject();
    }
    return null;
  }

  /**
   * Log out any current logged in user context. No action if no one is logged
   * in.
   *
   * @throws LoginException
   */
  public synchronized static void logout() throws LoginException {
    if (loginContext != null) {
      try {
        loginContext.logout();
      } catch (LoginException e) {
        // A login failure during logout is passed on, but the context is still cleared by the
        // finally block.
        throw e;
      } catch (Exception e) {
        // Other failures are only logged so logout always completes.
        LOG.error(e, "Problem logging out of the context");
      } finally {
        loginContext = null;
      }
    }
  }

  /**
   * Runs one login, report and logout cycle against the current OS user, logging any failure
   * rather than exiting.
   */
  public static void main(String[] args) {
    try {
      Subject s = Authorisation.login();
      reportSubject(s);
      logout();

    } catch (Throwable e) {
      LOG.error(e, "Error during test run");
    }
  }

  /**
   * Report the attributes of the given Subject through the logging system.
   *
   * @param s the subject whose attributes are to be reported.
   */
  public static void reportSubject(Subject s) {
    LOG.info("Subject: " + s);
    for (Principal p : s.getPrincipals()) {
      LOG.info("Principal: " + p + ", '" + p.getName() + "', " + p.getClass().getSimpleName());
    }

    for (Object c : s.getPublicCredentials()) {
      LOG.info("Public credential: " + c);
    }

    // Only the type is logged, never the secret itself
    for (Object c : s.getPrivateCredentials()) {
      // Printing the object itself could expose the secret.
      LOG.info("Private credential: " + c.getClass().getName());
    }

    LOG.info("End of subject");
  }

  /**
   * Whether the given subject belongs to the operating system's administrators
   * group.
   */
  public static boolean isOsAdminSubject(Subject s) {
    // The first matching group wins; a subject with no group principals is never an administrator.
    for (Principal principal : s.getPrincipals()) {
      if (Principals.isNTSidGroup(principal)) {
        if (principal.getName().equals(NT_SID_ADMINISTRATORS)) {
          return true;
        }
      } else if (Principals.isUnixNumericGroup(principal)) {
        if (UnixGroups.isAdministrator(Principals.unixGroupId(principal))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * {@link AppConfigurationEntry} for the Unix login module.
   */
  public static class UnixLoginModuleAppConfigurationEntry extends AppConfigurationEntry {
    public UnixLoginModuleAppConfigurationEntry(LoginModuleControlFlag controlFlag, boolean debug) {
      // Uses the JDK's Unix login module by its class name, so no compile-time dependency on it
      // exists.
      super("com.sun.security.auth.module.UnixLoginModule", controlFlag, options(debug));
    }

    private static Map<String, ?> options(boolean debug) {
      // Login module options are strings, so the flag is rendered as "true" or "false".
      return Collections.singletonMap("debug", Boolean.toString(debug));
    }
  }

  public static class NTLoginModuleAppConfigurationEntry extends AppConfigurationEntry {
    public NTLoginModuleAppConfigurationEntry(LoginModuleControlFlag controlFlag, boolean debug,
        boolean debugNative) {
      // Uses the JDK's Windows login module, which exposes group SIDs checked by isOsAdminSubject.
      super("com.sun.security.auth.module.NTLoginModule", controlFlag, options(debug, debugNative));
    }

    private static Map<String, ?> options(boolean debug, boolean debugNative) {
      Map<String, String> options = new HashMap<>(2);
      options.put("debug", Boolean.toString(debug));
      options.put("debugNative", Boolean.toString(debugNative));
      return options;
    }
  }
}
