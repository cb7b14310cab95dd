package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a computer analysis failure.
 * Warnings are equal by warning code, so there can only be one such warning at a time.
 */
public class ComputerAnalysisFailWarning extends AbstractWarning implements SystemWarning
{
    private static final long serialVersionUID = 1192566755369560947L;

    /**
     * The signature appears only in the title. It has no part in equality, so failures with
     * different signatures replace one another.
     */
    private final String signature;
    private final String description;
    private final Throwable throwable;

    /**
     * Instantiates a new comp analysis fail warning.
     *
     * @param signature the signature
     * @param description the description
     * @param throwable the cause of the failure
     */
    public ComputerAnalysisFailWarning(String signature, String description, Throwable throwable)
    {
        super(WarningCode.COMPUTER_ANALYSIS_FAIL);
        this.signature = signature;
        this.description = description;
        this.throwable = throwable;
    }

    @Override
    public MessageFormatArgs getTitle()
    {
        return Key.CompAnalysisFailTitle.addArgs(signature);
    }

    @Override
    public MessageFormatArgs getDescription()
    {
        return Key.CompAnalysisFailDescription.addArgs(description);
    }

    @Override
    public List<String> getSuggestions()
    {
        // Returns a new empty list each time, unlike subclasses that return null.
        return new ArrayList<String>();
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ComputerAnalysisFailWarning
                && ObjectUtil.areEqual(((ComputerAnalysisFailWarning) o).getWarningCode(), getWarningCode());

    }

    @Override
    public int hashCode()
    {
        // Equal warnings share a code and therefore an ordinal, so this agrees with equals.
        return getWarningCode().ordinal();
    }

    /**
     * The throwable is held in a serializable warning, so the cause has to be serializable for the
     * warning to cross a remote boundary.
     */
    public Throwable getThrowable()
    {
        return throwable;
    }
}
