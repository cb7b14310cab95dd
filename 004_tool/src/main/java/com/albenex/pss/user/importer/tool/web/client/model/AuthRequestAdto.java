package com.albenex.pss.user.importer.tool.web.client.model;

/**
 * Container used for passing necessary data to API for authentication purposes.
 */
public class AuthRequestAdto {

    /**
     * Left null unless the digest login should act as another user.
     */
    public UserOrGroupName impersonateUser;

}
