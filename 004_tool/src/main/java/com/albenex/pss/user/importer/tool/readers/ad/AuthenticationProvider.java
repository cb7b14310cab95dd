/*
 * Opens an LDAP context to the configured Active Directory, either with an explicit principal and
 * secret or, for GSSAPI, through a Kerberos login whose subject then runs the context creation.
 * authenticate chooses the path: GSSAPI is the default when no type is set and is allowed only on
 * Windows, while other types go straight to getDirContext. The Kerberos path keeps one static
 * LoginContext, touched only inside synchronized methods and replaced on each login. Errors on
 * that path are logged and handed to InternalConfiguration.logCodeAndExit with code 2, after which
 * null is returned.
 */
package com.albenex.pss.user.importer.tool.readers.ad;

import com.albenex.pss.user.importer.tool.UserImporterTool;
import com.albenex.pss.user.importer.tool.config.Configuration;
import com.albenex.pss.user.importer.tool.config.InternalConfiguration;
import com.albenex.pss.user.importer.tool.model.ad.LocalActiveDirectory;
import com.albenex.pss.user.importer.tool.readers.ad.secure.LdapSslSocketFactory;
import com.albenex.pss.user.importer.tool.util.OsUtil;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class AuthenticationProvider {

    private static final Log LOG = Log.makeLog();

    /**
     * Name under which LoginContext looks up its login modules in the installed JAAS
     * configuration.
     */
    private static final String APP_NAME = UserImporterTool.class.getName();
    /**
     * Compared case-insensitively, so "gssapi" also selects integrated authentication.
     */
    private static final String DEFAULT_AUTHENTICATION_TYPE = "GSSAPI";

    /**
     * One context for the whole process, shared across all calls and threads.
     */
    private static LoginContext loginContext;

    public static LdapContext authenticate(Configuration configuration) throws NamingException {

        LOG.info("Authenticating to Local Active Directory...");
        LocalActiveDirectory localActiveDirectory = configuration.getLocalActiveDirectory();
        // An empty configured type falls back to GSSAPI.
        String authType = StringsUtil.isEmpty(localActiveDirectory.getAuthenticationType()) ? DEFAULT_AUTHENTICATION_TYPE : localActiveDirectory.getAuthenticationType();
        boolean useIntegratedAuth = DEFAULT_AUTHENTICATION_TYPE.equalsIgnoreCase(authType);

        LdapContext ldapContext;

        if (useIntegratedAuth) {
            // Integrated authentication on any other OS fails at once with an unchecked exception
            // instead of a NamingException.
            if (!OsUtil.isWindows()) {
                throw new UnsupportedOperationException("Pass-through authentication not available for: " + OsUtil.OS_NAME);
            } else {
                ldapContext = loginAndGetDirContext(localActiveDirectory, authType);
            }
        } else {
            ldapContext = getDirContext(localActiveDirectory, authType);
        }

        return ldapContext;
    }

    /**
     * Returns the same single entry for any name asked for. Krb5LoginModule with useTicketCache
     * and doNotPrompt uses the Kerberos ticket already in the OS cache and never asks for
     * credentials; SUFFICIENT means this module succeeding is enough for the login.
     */
    public static class UitLoginConfiguration extends javax.security.auth.login.Configuration {

        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            HashMap<String, Object> options = new HashMap<>();
            options.put("useTicketCache", "true");
            options.put("doNotPrompt", "true");
            AppConfigurationEntry appConfigurationEntry = new AppConfigurationEntry(
                    "com.sun.security.auth.module.Krb5LoginModule",
                    AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT,
                    options);
            return new AppConfigurationEntry[] { appConfigurationEntry };
        }
    }

    private static synchronized void login() throws LoginException {
        LOG.info("Logging in...");
        // Any earlier context is logged out and dropped first, so repeated logins never leave a
        // stale one behind.
        logout();
        loginContext = new LoginContext(APP_NAME);
        loginContext.login();
    }

    public static synchronized Subject getLoginSubject() {
        if (loginContext != null) {
            return loginContext.getSubject();
        }
        return null;
    }

    /**
     * A LoginException is rethrown, other exceptions are only logged, and in every case the field
     * is cleared in finally, so the next login starts fresh even when logout failed.
     */
    public static synchronized void logout() throws LoginException {
        if (loginContext != null) {
            try {
                loginContext.logout();
            } catch (LoginException e) {
                throw e;
            } catch (Exception e) {
                LOG.error("Problem logging out of the context. %s", e.getMessage());
                LOG.trace(e, e.getMessage());
            } finally {
                loginContext = null;
            }
        }
    }

    /**
     * Wrapped as a PrivilegedAction so Subject.doAs runs getDirContext with the logged-in Kerberos
     * subject, whose credentials the GSSAPI bind then uses.
     */
    private static class LdapDirContextInit implements PrivilegedAction<LdapContext> {

        private final LocalActiveDirectory localActiveDirectory;
        String authType;

        public LdapDirContextInit(LocalActiveDirectory localActiveDirectory, String authType) {
            this.localActiveDirectory = localActiveDirectory;
            this.authType = authType;
        }

        @Override
        public LdapContext run() {
            try {
                return getDirContext(localActiveDirectory, authType);
            } catch (NamingException e) {
                LOG.error("Problem initialising LDAP context. %s", e.getMessage());
                LOG.trace(e, e.getMessage());
                // The null below is returned once logCodeAndExit returns.
                InternalConfiguration.logCodeAndExit(LOG, 2);
                return null;
            }
        }
    }

    private static LdapContext loginAndGetDirContext(LocalActiveDirectory localActiveDirectory, String authType) {

        try {
            login();
            Subject subject = getLoginSubject();
            // A null subject means no login context is held.
            if (subject == null) {
                throw new LoginException("Cannot determine subject");
            }
            LOG.info("Successful login for %s", subject.getPrincipals());
            return Subject.doAs(subject, new LdapDirContextInit(localActiveDirectory, authType));

        } catch (LoginException e) {
            // The registry guidance is logged only when the message has this text; all other login
            // failures get just the trace below.
            if (e.getMessage().contains("Unable to obtain Principal Name for authentication")) {
                LOG.error(
                        "There was a problem authenticating to the LDAP server. The Kerberos ticket cannot be retrieved.\n" +
                        "This can happen because the LSA API will not hand over the TGT's Session Key because it is now considered a security loophole.\n\n" +

                        "There is a Windows Registry key, {AllowTGTSessionKey}, which you can set to true in order to disable this restriction.\n" +
                        "You can use the Registry Editor to add the AllowTGTSessionKey registry key:\n\n" +

                        "    HKEY_LOCAL_MACHINE\\System\\CurrentControlSet\\Control\\Lsa\\Kerberos\\Parameters\n" +
                        "    Value Name: AllowTgtSessionKey\n" +
                        "    Value Type: REG_DWORD\n" +
                        "    Value: 0x01\n\n" +

                        "A .reg file is provided in the following location: '{uit-installation-folder}/UserImportData/config/allowTgtSessionKey.reg'.\n" +
                        "This file contains the same information as above.\n" +
                        "If you have the appropriate permissions, you can add the key either by double clicking on the file in the File Explorer or,\n" +
                        "running the command:\n\n" +

                        "    regedit {uit-installation-folder}/UserImportData/config/allowTgtSessionKey.reg\n\n" +

                        "{uit-installation-folder} should be replaced with the full path of the location of the UIT installation.\n" +
                        "Otherwise, ask your administrator for help."
                );

            }

            // The trace is logged for every login failure, whether or not the guidance above was
            // printed.
            LOG.trace(e, null);
            InternalConfiguration.logCodeAndExit(LOG, 2);
            return null;
        }
    }

    private static LdapContext getDirContext(LocalActiveDirectory localActiveDirectory, String authType) throws NamingException {

        // InitialLdapContext takes its environment as a Hashtable.
        Hashtable<String, String> ldapEnv = new Hashtable<>();

        String domainUrl = localActiveDirectory.getDomainUrl();

        ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        ldapEnv.put(Context.PROVIDER_URL, domainUrl);
        ldapEnv.put(Context.SECURITY_AUTHENTICATION, authType);
        // SASL quality of protection in order of preference: confidentiality, then integrity, then
        // authentication only.
        ldapEnv.put("javax.security.sasl.qop", "auth-conf,auth-int,auth");

        // Principal and secret are set only for non-GSSAPI types; with GSSAPI the identity comes
        // from the Kerberos subject.
        if (!DEFAULT_AUTHENTICATION_TYPE.equalsIgnoreCase(authType)) {
            ldapEnv.put(Context.SECURITY_PRINCIPAL, localActiveDirectory.getPrincipal());
            ldapEnv.put(Context.SECURITY_CREDENTIALS, localActiveDirectory.getSecret());
        }

        if (domainUrl.startsWith("ldaps://")) {
            ldapEnv.put(Context.SECURITY_PROTOCOL, "ssl");
            // JNDI creates the socket factory itself from the class name below, so its
            // configuration has to be set statically before the context is built.
            LdapSslSocketFactory.setConfiguration(localActiveDirectory);
            ldapEnv.put("java.naming.ldap.factory.socket", "com.albenex.pss.user.importer.tool.readers.ad.secure.LdapSslSocketFactory");
        }

        // Created with no request controls; the bind happens here, so a failure surfaces as a
        // NamingException.
        return new InitialLdapContext(ldapEnv, null);
    }

}
