/*
 * Turns a deletion thread failure into a warning with code DELETION_THREAD. The constructor
 * formats the description through the given Logic's server bundle, so the log holds readable text,
 * and it appends a stack trace when a failure is given. Equality and hash depend only on the
 * class, so AppMonitor holds at most one such warning at a time.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.manager.model.Logic;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a failure to delete any previously backed up files.
 */
public class DeletionThreadFailWarning extends AbstractWarning implements SystemWarning
{
    private static final long serialVersionUID = -8503775950078484135L;

    private final MessageFormatArgs description;

    /**
     * Logic is dereferenced only when description is non-null, so it has to be non-null in that
     * case; with a null description it is never used.
     */
    public DeletionThreadFailWarning(Throwable failure, Logic logic, MessageFormatArgs description)
    {
        super(WarningCode.DELETION_THREAD);
        this.description = description;

        StringBuilder sb = new StringBuilder("Additional information:");
        // The log gets the text formatted once here, while the field keeps the unformatted
        // arguments for getDescription.
        if (description != null)
            sb.append("\n\nDescription:\n").append(logic.getServerBundle().formatString(description));
        // A failure adds its full stack trace, causes included, captured through a StringWriter.
        if (failure != null)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw, true);
            failure.printStackTrace(pw);
            sb.append("\n\nException:\n").append(sw.toString());
        }
        setLog(sb.toString());
    }

    @Override
    public MessageFormatArgs getTitle()
    {
        return Key.DeletionThreadFailWarningTitle.noArgs();
    }

    @Override
    public MessageFormatArgs getDescription()
    {
        // The stored arguments are nested as the single argument of the outer description key.
        return Key.DeletionThreadFailWarningDescription.addArgs(description);
    }

    @Override
    public List<String> getSuggestions()
    {
        // A new list on each call lets callers change it freely.
        List<String> suggestions = new ArrayList<>();
        suggestions.add("Please contact your support team for assistance.");
        return suggestions;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof DeletionThreadFailWarning;
    }

    @Override
    public int hashCode()
    {
        return DeletionThreadFailWarning.class.hashCode();
    }
}
