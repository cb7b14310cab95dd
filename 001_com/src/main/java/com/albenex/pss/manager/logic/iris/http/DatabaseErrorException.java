/*
 * HTTP 500 failure for a database error that also offers, through WithBackoff, a default backoff
 * value of 60.
 */
package com.albenex.pss.manager.logic.iris.http;

import com.albenex.pss.manager.logic.ccvault.exception.HttpException;
import com.albenex.pss.manager.logic.ccvault.exception.WithBackoff;

public class DatabaseErrorException extends HttpException implements WithBackoff
{
    private static final long serialVersionUID = 1159432805068206247L;

    public DatabaseErrorException(final String message)
    {
        super(message, 500);
    }

    @Override
    public long defaultBackoff()
    {
        return 60;
    }
}
