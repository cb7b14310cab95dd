/*
 * Reports that computer analysis failed to start, using caller-chosen title and description keys
 * that take no arguments. Equality and hash rest only on the warning code, which is fixed to
 * COMPUTER_ANALYSIS_STARTUP_FAILED. All instances are therefore equal, and AppMonitor keeps one of
 * them, updating it when the failure is raised again.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.util.ObjectUtil;

import java.util.List;

public class CompAnalysisStartupFailWarning extends AbstractWarning
{
    private static final long serialVersionUID = 7868136035916991024L;

    private final Key title;
    private final Key description;

    public CompAnalysisStartupFailWarning(Key title, Key description)
    {
        super(WarningCode.COMPUTER_ANALYSIS_STARTUP_FAILED);
        this.title = title;
        this.description = description;
    }

    @Override
    public int hashCode()
    {
        return ObjectUtil.hashCode(getWarningCode());
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof CompAnalysisStartupFailWarning
                && ObjectUtil.areEqual(((CompAnalysisStartupFailWarning) o).getWarningCode(), getWarningCode());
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
        // No suggestions are given; null is returned rather than an empty list.
        return null;
    }
}
