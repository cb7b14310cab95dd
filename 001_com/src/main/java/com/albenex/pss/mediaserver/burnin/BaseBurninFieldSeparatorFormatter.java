/*
 * Default separator handling for burn-in fields. A requested field with a value keeps its
 * separator unchanged. An empty or unrequested field keeps the separator without its leading
 * whitespace, or an empty string if the separator is empty.
 */
package com.albenex.pss.mediaserver.burnin;

import com.albenex.pss.util.StringUtil;

public class BaseBurninFieldSeparatorFormatter implements BurninFieldSeparatorFormatter
{
    @Override
    public String formatMapped( String value, String separator )
    {
        // For example, value "" with separator " : " gives ": ", while value "5" keeps " : ".
        return StringUtil.isNotEmpty( value )
               ? separator
               : StringUtil.isNotEmpty( separator )
                 ? separator.stripLeading()
                 : "";
    }

    @Override
    public String formatUnmapped( String separator )
    {
        return StringUtil.isNotEmpty( separator ) ? separator.stripLeading() : "";
    }
}
