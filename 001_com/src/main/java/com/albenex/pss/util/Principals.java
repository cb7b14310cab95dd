package com.albenex.pss.util;

import com.sun.security.auth.NTDomainPrincipal;
import com.sun.security.auth.NTSidGroupPrincipal;
import com.sun.security.auth.NTUserPrincipal;
import com.sun.security.auth.UnixNumericGroupPrincipal;
import com.sun.security.auth.UnixPrincipal;

import java.security.Principal;

/**
 * Collects all direct use of the com.sun.security.auth principal classes in one place, so callers
 * depend only on java.security.Principal.
 */
public class Principals {
    /**
     * Check whether a principal is an instance of UnixPrincipal.
     * Hides JDK internals that can change between releases.
     * @param principal
     * @return true if UnixPrincipal
     */
    public static boolean isUnix(Principal principal) {
        return (principal instanceof UnixPrincipal);
    }
    
    /**
     * Check whether a principal is an instance of UnixNumericGroupPrincipal.
     * Hides JDK internals that can change between releases.
     * @param principal
     * @return true if UnixNumericGroupPrincipal
     */
    public static boolean isUnixNumericGroup(Principal principal) {
        return (principal instanceof UnixNumericGroupPrincipal);
    }
    
    /**
     * Check whether a principal is an instance of NTUserPrincipal.
     * Hides JDK internals that can change between releases.
     * @param principal
     * @return true if NTUserPrincipal
     */
    public static boolean isNTUser(Principal principal) {
        return (principal instanceof NTUserPrincipal);
    }
    
    /**
     * Check whether a principal is an instance of NTDomainPrincipal.
     * Hides JDK internals that can change between releases.
     * @param principal
     * @return true if NTDomainPrincipal
     */
    public static boolean isNTDomain(Principal principal) {
        return (principal instanceof NTDomainPrincipal);
    }
    
    /**
     * Check whether a principal is an instance of NTSidGroupPrincipal.
     * Hides JDK internals that can change between releases.
     * @param principal
     * @return true if NTSidGroupPrincipal
     */
    public static boolean isNTSidGroup(Principal principal) {
        return (principal instanceof NTSidGroupPrincipal);
    }
    
    /**
     * UnixNumericGroupPrincipal.
     * Hides JDK internals that can change between releases.
     * @param principal may be a UnixNumericGroupPrincipal
     * @return group id
     */
    public static long unixGroupId(Principal principal) {
        // Throws ClassCastException for any other principal type, so check isUnixNumericGroup
        // first.
        UnixNumericGroupPrincipal group = (UnixNumericGroupPrincipal)principal;
        return group.longValue();
    }
    
    /**
     * Create a new UnixPrincipal for the given user.
     * Hides JDK internals that can change between releases.
     * One drawback for this over creating a UnixSystem or calling getUnixCredentials from within Java
     * is that Subject information about this origin is lost.
     * @param username
     * @return Principal
     */
    public static Principal newUnix(String username) {
        // The JDK constructor throws NullPointerException for a null username.
        return new UnixPrincipal(username);
    }
    
    /**
     * Create a new UnixNumericGroupPrincipal for the given user.
     * Hides JDK internals that can change between releases.
     * One drawback for this over creating a UnixSystem or calling getUnixCredentials from within Java
     * is that Subject information about this origin is lost.
     * @param groupId group id
     * @param primaryGroup whether a primary gid
     * @return Principal
     */
    public static Principal newUnixNumericGroupPrincipal(long groupId, boolean primaryGroup) {
        return new UnixNumericGroupPrincipal(groupId, primaryGroup);
    }
    
    /**
     * Create a new NTUserPrincipal for the given user.
     * Hides JDK internals that can change between releases.
     * One drawback for this over creating a NTSystem is that Subject information about this origin is lost. 
     * @param username
     * @return Principal
     */
    public static Principal newNTUser(String username) {
        return new NTUserPrincipal(username);
    }
}
