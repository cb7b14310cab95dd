/*
 * Checked exception for failures while initialising or finalizing the database server, optionally
 * wrapping the underlying cause.
 */
package com.albenex.pss.manager.db;

public class PssDbInitException extends Exception
{
    private static final long serialVersionUID = -4839811776844433113L;

    public PssDbInitException( String msg )
    {
        super( msg );
    }
    
    public PssDbInitException( String msg, Throwable cause )
    {
        super( msg, cause );
    }
}
