/*
 * Rejects a from/to instant pair with a 400 Bad Request when from is later than to; equal instants
 * pass, and a null on either side skips the check.
 */
package com.albenex.pss.util;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.time.Instant;

public class ResourceValidator
{
    public static void validDateRangeOrThrow(Instant from, Instant to)
    {
        if (from != null && to != null)
        {
            if (from.compareTo(to) > 0)
            {
                throw new WebApplicationException("To date should be greater than from date", Response.Status.BAD_REQUEST);
            }
        }
    }
}
