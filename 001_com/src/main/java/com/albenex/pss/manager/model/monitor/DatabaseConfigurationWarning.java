/*
 * Carries a ready-made title and description for a database configuration problem under the
 * GENERAL code. Neither equals nor hashCode is overridden here or in AbstractWarning, so
 * AppMonitor matches these by identity. Each raise therefore adds a new entry rather than updating
 * an earlier one.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;

import java.util.List;

public class DatabaseConfigurationWarning extends AbstractWarning implements SystemWarning
{
    private static final long serialVersionUID = -5937170787751904138L;

    private final MessageFormatArgs title;
    private final MessageFormatArgs description;

    public DatabaseConfigurationWarning(MessageFormatArgs title, MessageFormatArgs description)
    {
        super(WarningCode.GENERAL);
        this.title = title;
        this.description = description;
    }

    @Override
    public MessageFormatArgs getTitle()
    {
        return title;
    }

    @Override
    public MessageFormatArgs getDescription()
    {
        return description;
    }

    @Override
    public List<String> getSuggestions()
    {
        return null;
    }

    @Override
    public String toString()
    {
        // Joins the two argument objects' own toString forms, not their localized text.
        return title + ":" + description;
    }

    /**
     * Builds the warning for a mismatch between the configured and the actual connection string,
     * passed to the description key in that order.
     */
    public static Warning connectionStringWarning(String configured, String actual)
    {
        return new DatabaseConfigurationWarning(Key.DatabaseConnectionStringWarningTitle.noArgs(), Key.DatabaseConnectionStringWarningDescription.addArgs(configured, actual));
    }
}
