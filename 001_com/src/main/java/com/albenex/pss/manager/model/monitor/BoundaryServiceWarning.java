/*
 * Reports a boundary service failure as a HIGH-level warning. The caller chooses the description
 * key, and the error details fill it. Equality and hash depend only on the class, so AppMonitor
 * holds one such warning and a re-raise updates it. The fromGridMessage flag is only stored and
 * exposed.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.util.StringUtil;

import java.util.List;

public class BoundaryServiceWarning extends AbstractWarning
{
    private static final long serialVersionUID = 5170349746535671090L;

    private final Key description;
    private final String errorDetails;
    private final boolean fromGridMessage;

    public BoundaryServiceWarning(Key description, String errorDetails, boolean fromGridMessage)
    {
        super(WarningCode.BOUNDARY_SERVICE_FAILURE, WarningLevel.HIGH);
        this.description = description;
        this.errorDetails = errorDetails;
        this.fromGridMessage = fromGridMessage;
    }

    @Override
    public MessageFormatArgs getTitle()
    {
        return Key.BoundaryServiceErrorTitle.noArgs();
    }

    @Override
    public MessageFormatArgs getDescription()
    {
        // Details that StringUtil.isNotEmptyIncludingWhitespace rejects are replaced by "unknown",
        // so the key always receives exactly one argument.
        return description.addArgs(StringUtil.isNotEmptyIncludingWhitespace(errorDetails) ? errorDetails : "unknown");
    }

    @Override
    public List<String> getSuggestions()
    {
        // Returns null rather than an empty list, so callers have to check before iterating.
        return null;
    }

    public boolean isFromGridMessage()
    {
        return fromGridMessage;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof BoundaryServiceWarning;
    }

    @Override
    public int hashCode()
    {
        return BoundaryServiceWarning.class.hashCode();
    }
}
