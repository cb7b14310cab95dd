package com.albenex.pss.manager.schema.parser;

/**
 * Checked exception thrown when a schema cannot be built from SQL text.
 */
public class SchemaBuildFailed extends Exception
{
    private static final long serialVersionUID = 1L;

	/**
     * Indicates a problem with building our Schema from sql.
     * 
     * @param message
     *            A description of the problem.
     */
    public SchemaBuildFailed(String message)
    {
        super(message);
    }
}
