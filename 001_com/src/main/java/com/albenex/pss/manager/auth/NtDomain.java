/*
 * Queries Windows domain and naming information through a native library; each static helper
 * builds a fresh NtDomain, calls one native query and reads the fields that query fills. Because
 * every helper uses a new instance, per-object caching lasts only for that call, and only
 * loggedMachineName is shared, so the machine name is logged when it changes. The name-format
 * enums are passed to native code by ordinal, and main runs each query once, optionally under an
 * explicit logon, for manual checks.
 */
package com.albenex.pss.manager.auth;

import com.albenex.pss.manager.util.DomainInformation;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

public class NtDomain {

    private static final Log LOG = Log.makeLog();

    public enum EXTENDED_NAME_FORMAT {
        NameUnknown,
        NameFullyQualifiedDN,
        NameSamCompatible,
        NameDisplay,
        _4, _5, // placeholders keeping the ordinals aligned
        NameUniqueId,
        NameCanonical,
        NameUserPrincipal,
        NameCanonicalEx,
        NameServicePrincipal,
        _11, // placeholder keeping the ordinals aligned
        NameDnsDomain
    }

    public enum COMPUTER_NAME_FORMAT {
        ComputerNameNetBIOS,
        ComputerNameDnsHostname,
        ComputerNameDnsDomain,
        ComputerNameDnsFullyQualified,
        ComputerNamePhysicalNetBIOS,
        ComputerNamePhysicalDnsHostname,
        ComputerNamePhysicalDnsDomain,
        ComputerNamePhysicalDnsFullyQualified
    }

    static {
        System.loadLibrary("ntdomain");
        initIDs();
    }

    /**
     * Returns the domain name of the PC, or null if
     * not part of a domain
     *
     * @return machine domain name
     */
    public static String machineDomainName() {
        return new NtDomain().getMachineDomainName();
    }

    /**
     * Returns the machine name
     *
     * @return machine name
     */
    public static String machineName() {
        return new NtDomain().getMachineName();
    }


    public static String userName() {
        return new NtDomain().getUserName();
    }

    public static DomainInformation getCurrentDomain(NtAuth ntAuth) {
        return new NtDomain().loadCurrentDomain(ntAuth);
    }

    private static native void initIDs();

    private NtDomain() {
    }

    private DomainInformation loadCurrentDomain(NtAuth ntAuth) {
        // With no NtAuth the native call gets a handle of 0; with one, getLogonHandle asserts that
        // the logon produced a handle.
        getDomain(ntAuth == null ? 0 : ntAuth.getLogonHandle());
        domainInformation = new DomainInformation(logonDomainName, logonServer);
        if (LOG.doTrace())
            LOG.trace("logonDomainName='%s', logonServer='%s', isLocal=%s",
                logonDomainName, logonServer, domainInformation.isLocal());
        return domainInformation;
    }

    private native void getDomain(long logonHandle);

    private native void ds_role_get_primary_domain_information();

    private native void get_user_name_ex(int nameFormat);

    private native void get_computer_name_ex(int nameFormat);

    private String domainNameFlat;

    private String domainNameDns;

    private String domainForestName;

    private int machineRole;

    private String name;

    private void getPrimaryDomainInformation() {
        // A null domainNameFlat marks the information as not yet loaded, so a repeat call on the
        // same instance skips the native query unless the flat name is still null.
        if (domainNameFlat == null) {
            ds_role_get_primary_domain_information();
            LOG.info("machineRole=%s domainNameFlat=%s domainNameDns=%s domainForestName=%s",
                machineRole,
                domainNameFlat,
                domainNameDns,
                domainForestName);
        }
    }

    private String getMachineDomainName() {
        getPrimaryDomainInformation();

        String result = null;

        // Standalone roles give null; member and domain controller roles prefer the DNS name and
        // fall back to the flat name, e.g. role 1 with only domainNameFlat set returns that flat
        // name.
        switch (machineRole) {
        case 0: // DsRole_RoleStandaloneWorkstation
        case 2: // DsRole_RoleStandaloneServer
            break;
        case 1: // DsRole_RoleMemberWorkstation
        case 3: // DsRole_RoleMemberServer
        case 4: // DsRole_RoleBackupDomainController
        case 5: // DsRole_RolePrimaryDomainController
            if (domainNameDns != null) {
                result = domainNameDns;
            } else if (domainNameFlat != null) {
                result = domainNameFlat;
            }
            break;
        default:
            LOG.error("Unexpected MachineRole: %s", machineRole);
            break;
        }

        LOG.info("machineDomainName=%s", result);

        return result;
    }

    private String getUserName() {
        // Tries each format value from 1 to 12 except the placeholder ordinals 4, 5 and 11,
        // logging each result or error, and then returns null whatever succeeded.
        for (int i = 1; i <= 12; i++)
            if (i != 4 && i != 5 && i != 11)
                try {
                    get_user_name_ex(i);
                    LOG.info("userName(%s): %s", i, name);
                } catch (Throwable x) {
                    LOG.error("userName(%s): %s", i, x.getMessage());
                }
        return null;
    }

    //
    // Get the NetBIOS machine name, logging it only when it changes.
    //
    private String getMachineName() {
        // ComputerNameNetBIOS has ordinal 0, so format 0 is what the native call receives.
        get_computer_name_ex(COMPUTER_NAME_FORMAT.ComputerNameNetBIOS.ordinal());
        if ( ! StringUtil.areEqual(NtDomain.loggedMachineName, name) ) {
            LOG.info("machineName: %s", name);
            NtDomain.loggedMachineName = name;
        }
        return name;
    }

    /**
     * Filled by the native getDomain call and wrapped into DomainInformation by loadCurrentDomain.
     */
    private String logonDomainName;

    private String logonServer;

    private static String loggedMachineName;

    private DomainInformation domainInformation;

    public static final void main(String[] args) {
        NtAuth ntAuth = null;
        // Any argument means all three are read as login name, domain and password; an empty
        // domain becomes null, which this NtAuth constructor hands to the native logon as is.
        if (args.length > 0) {
            String loginName = args[0];
            String domainName = args[1];
            String password = args[2];
            ntAuth = new NtAuth(loginName, password.toCharArray(), domainName.isEmpty() ? null : domainName);
        }
        try {
            Log.enableTrace(NtDomain.class);
            machineName();
            machineDomainName();
            userName();
            getCurrentDomain(ntAuth);
            System.out.println("Run completed successfully.");
        } finally {
            // The logon handle is closed in finally whether or not the queries throw.
            if (ntAuth != null) {
                ntAuth.logoff();
            }
        }
    }

}
