/*
 * Wraps a CRS system error whose title and description are caller-chosen message keys that take no
 * arguments. Equality and hash use only the warning code. The constructor always sets that code to
 * CRS_SYSTEM_ERROR, so every instance compares equal and AppMonitor keeps just one, whatever keys
 * it carries.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.util.ObjectUtil;

import java.util.Collections;
import java.util.List;

public class CRSSystemWarning extends AbstractWarning implements SystemWarning
{
    private static final long serialVersionUID = -2132153409830840267L;

    private Key title;
    private Key description;

    public CRSSystemWarning(Key title, Key description)
    {
        super(WarningCode.CRS_SYSTEM_ERROR);
        this.title = title;
        this.description = description;
    }

    @Override
    public MessageFormatArgs getTitle()
    {
        return title.noArgs();
    }

    @Override
    public MessageFormatArgs getDescription()
    {
        return description.noArgs();
    }

    @Override
    public List<String> getSuggestions()
    {
        // The single suggestion is the description key's toString form, not its formatted message
        // text.
        return Collections.singletonList(description.toString());
    }

    @Override
    public int hashCode()
    {
        // Hashing the code keeps hashCode consistent with equals, which also compares nothing but
        // the code.
        return ObjectUtil.hashCode(getWarningCode());
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof CRSSystemWarning && ObjectUtil.areEqual(((CRSSystemWarning) o).getWarningCode(),
                getWarningCode());
    }
}
