/*
 * Checked exception for OAuth2 login failures, carrying a message and optionally the underlying
 * cause.
 */
package com.albenex.pss.manager.logic.authentication;

public class OAuth2LoginException extends Exception
{
    private static final long serialVersionUID = -4439028097611436793L;

    public OAuth2LoginException(String message)
    {
        super(message);
    }

    public OAuth2LoginException(String message, Throwable cause)
    {
        super(message,cause);
    }
}
