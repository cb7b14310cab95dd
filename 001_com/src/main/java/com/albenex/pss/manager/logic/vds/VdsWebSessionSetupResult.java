/*
 * Client event response holding cookie strings; the no-argument constructor leaves cookies null.
 */
package com.albenex.pss.manager.logic.vds;

import java.util.List;

public class VdsWebSessionSetupResult extends VdsClientEventResponse
{
    public List<String> cookies;

    public VdsWebSessionSetupResult()
    {
    }

    public VdsWebSessionSetupResult(List<String> cookies)
    {
        // Always reports OK, with both other base values null.
        super(ResponseStatus.OK, null, null);
        this.cookies = cookies;
    }
}
