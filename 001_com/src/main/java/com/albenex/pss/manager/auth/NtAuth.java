/*
 * Wraps a native Windows logon library: one constructor logs a user on with name, password and
 * domain, another opens the current process's token, and both log a failed native call instead of
 * throwing it, so callers check loggedIn() afterwards. The Java code never assigns logonHandle or
 * the user fields beyond their initial values; it reads them back after the native calls. A
 * session runs a constructor, then any number of impersonate/revert pairs, then logoff, and the
 * asserts guard that order when assertions are enabled.
 */
package com.albenex.pss.manager.auth;

import com.albenex.pss.util.Log;

public class NtAuth {

    private static final Log LOG = Log.makeLog();
    private static final boolean DEBUG = false;

    static {
        // The library must be loaded before initIDs or any other native method runs, and the
        // static initializer does this on first use of the class.
        System.loadLibrary("ntauth");
        initIDs();
    }

    /*
     * Authenticates user against Windows authentication.
     */
    public NtAuth(String username, char[] password, String domain){
        String result;
        // Only Error is caught here, while the no-argument constructor catches Exception; anything
        // else propagates out of construction.
        try {
            logon_user(username, password, domain);
            result = "ok";
        } catch (Error e) {
            result = e.getMessage();
        }
        LOG.info("user=%s domain=%s: %s", username, domain, result);
    }

    public NtAuth(Credentials credentials){
        // A null domain from the credentials becomes "." here, whereas the three-argument
        // constructor passes its domain to the native logon unchanged.
        this(credentials.getUsername(), credentials.getPassword(), nonNullDomain(credentials.getDomain()));
    }

    /**
     * Return a non-null domain name.
     *
     * If the domain is null, we'll use ".", which indicates local machine.
     */
    private static String nonNullDomain(String domain) {
        return domain == null ? "." : domain;
    }

    /*
     * Gets a handle to the logged on process.
     */
    public NtAuth () {
        String result;
        try {
            open_process_token();
            result = "ok";
        } catch (Exception e) {
            result = e.getMessage();
        }
        LOG.info("existing logon: %s", result);
    }

    /**
     *
     * Work out the current logon domain name.
     *
     * Returns null if logon is local machine.
     *
     */
    public static String logonDomainName() {
        // Opens the process token and reads the user info, closing the handle in finally even if
        // the read throws.
        NtAuth ntAuth = new NtAuth();
        String result;
        try {
            ntAuth.getTokenInfoUser();
            result = ntAuth.userDomainName;
        } finally {
            ntAuth.logoff();
        }

        // convert machine name to null domain name
        if (result != null && result.equals(NtDomain.machineName())) {
            result = null;
        }

        return result;
    }

    @Override
    protected void finalize() {
        if (impersonating) {
            LOG.error("object collected while imersonating");
        }
        if (logonHandle != 0) {
            LOG.error("object collected with open token");
        }
    }

    private static native void initIDs();

    private native void logon_user(String username,char[] password, String domain);

    private native void open_process_token();

    private native void get_token_information_user();

    private native void get_token_information_groups();

    private native void impersonate_logged_on_user();

    private native void revert_to_self();

    private native void close_logon_handle();

    private long logonHandle = 0;

    private boolean impersonating;

    private String userSid;

    private String userName;

    private String userDomainName;

    private String machineName;

    public long getLogonHandle() {
        assert logonHandle != 0;
        return logonHandle;
    }

    public boolean loggedIn() {
        return logonHandle != 0;
    }

    public void impersonate() {
        assert logonHandle != 0;
        assert !impersonating;
        impersonate_logged_on_user();
        impersonating = true;
    }

    public void revert() {
        assert logonHandle != 0;
        assert impersonating;
        revert_to_self();
        impersonating = false;
    }

    /**
     * Reverts first if still impersonating, so the token handle is not closed while this object is
     * impersonating.
     */
    public void logoff() {
        assert logonHandle != 0;
        if (impersonating) {
            LOG.warn("logoff called while imersonating - reverting now");
            revert();
        }
        close_logon_handle();
    }

    private void getTokenInfoUser() {
        assert logonHandle != 0;
        get_token_information_user();
        LOG.info("userSid=%s userName=%s userDomainName=%s", userSid, userName, userDomainName);
    }

    /**
     * Token info is fetched lazily on first use, with a null userSid as the not-yet-loaded marker.
     */
    public String getUserName() {
        if (userSid == null) {
            get_token_information_user();
        }
        return userName;
    }

    public String getUserDomainName() {
        if (userSid == null) {
            get_token_information_user();
        }
        return (userDomainName != null && userDomainName.equals(NtDomain.machineName()))
            ? null : userDomainName;
    }

    private void getTokenInfoGroups() {
        assert logonHandle != 0;
        // The current machine name is stored in the field before the native group query runs.
        machineName = NtDomain.machineName();
        get_token_information_groups();
    }

    private Object useString (int use) {
        switch (use) {
        case 0x1: return "User";
        case 0x2: return "Group";
        case 0x3: return "Domain";
        case 0x4: return "Alias";
        case 0x5: return "WellKnownGroup";
        case 0x6: return "DeletedAccount";
        case 0x7: return "Invalid";
        case 0x8: return "Unknown";
        case 0x9: return "Computer";
        case 0xa: return "Label";
        default:
            return "Unexpected-"+use;
        }
    }

}
