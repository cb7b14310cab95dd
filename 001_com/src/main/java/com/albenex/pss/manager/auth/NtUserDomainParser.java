package com.albenex.pss.manager.auth;

public class NtUserDomainParser implements UserDomainParser {

    private String username;
    private String domain;

    public NtUserDomainParser(String combined) {
        // The user@domain form is checked first, so a string containing both '@' and '\\' is split
        // at the '@'.
        int at = combined.indexOf('@');
        if (at != -1) {
            username = combined.substring(0, at);
            domain = combined.substring(at+1);
        }
        else {
            int bs = combined.indexOf('\\');
            if (bs != -1) {
                domain = combined.substring(0, bs);
                username = combined.substring(bs+1);
            }
            else {
                username = combined;
                // With no separator, the domain comes from the current process logon, which is
                // null for a local account.
                domain = NtAuth.logonDomainName();
            }
        }
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getDomain() {
        return domain;
    }

}
