/*
 * Checked exception that carries only an error message, with no cause, for a rejected password.
 */
package com.albenex.pss.manager.logic.selfservice;

public class InvalidPasswordException extends Exception{
    private static final long serialVersionUID = 1803913882831018196L;

    public InvalidPasswordException(String errorMessage)
    {
        super(errorMessage);
    }
}
