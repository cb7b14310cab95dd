/*
 * Immutable burn-in record holding a raw value plus parsed fields and the separators around them.
 * The compact constructor rejects null lists. The one-argument form and createEmpty build
 * field-less metadata, which the formatter returns as its plain value.
 */
package com.albenex.pss.mediaserver.burnin;

import java.util.List;

public record BurninMetadata( String value,
                              List<BurninField> fields,
                              List<String> separators )
{
    public BurninMetadata
    {
        if ( fields == null )
        {
            throw new IllegalArgumentException( "BurninMetadata fields undefined" );
        }
        if ( separators == null )
        {
            throw new IllegalArgumentException( "BurninMetadata separators undefined" );
        }
    }

    public BurninMetadata( String value )
    {
        this( value, List.of(), List.of() );
    }

    public static BurninMetadata createEmpty()
    {
        return new BurninMetadata( "" );
    }
}
