package com.albenex.pss.manager.logic.iris.dto;

/**
 * Body of the login request, sent as JSON.
 */
public class IrisLogin
{
    /**
     * The field names are the keys of the JSON body, so renaming one changes what is sent.
     */
    public String username;
    public String password;
    public String domain;

    public IrisLogin(final String username, final String password, final String domain)
    {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }
}
