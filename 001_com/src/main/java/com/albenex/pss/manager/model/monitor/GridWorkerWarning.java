/*
 * Warning for a frozen grid worker, holding its title and description as message keys under a
 * warning code chosen by the caller.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.ObjectUtil;

import java.util.List;

/**
 * Sent when the grid worker has frozen for some reason.
 */
public class GridWorkerWarning extends AbstractWarning implements SystemWarning {

    private static final long serialVersionUID = -6919207913676610796L;

    private UiBundle.Key title;

    private UiBundle.Key description;

    public GridWorkerWarning(Warning.WarningCode warningCode, UiBundle.Key title, UiBundle.Key description) {
        super(warningCode);
        this.title = title;
        this.description = description;
    }

    @Override
    public int hashCode() {
        // Equality and hashing use only the warning code, so there is at most one distinct grid
        // worker warning per code, and replacing the title or description does not change
        // identity.
        return ObjectUtil.hashCode(getWarningCode());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GridWorkerWarning && ObjectUtil.areEqual(((GridWorkerWarning)o).getWarningCode(), getWarningCode());
    }

    @Override
    public UiBundle.MessageFormatArgs getDescription() {
        // Keys are resolved without arguments on every call, so the setters take effect
        // immediately.
        return description.noArgs();
    }

    public void setDescription(UiBundle.Key description) {
        this.description = description;
    }

    @Override
    public UiBundle.MessageFormatArgs getTitle() {
        return title.noArgs();
    }

    public void setTitle(UiBundle.Key title) {
        this.title = title;
    }

    @Override
    public List<String> getSuggestions() {
        return CollectionUtil.list(new String[] { "Grid worker is frozen, may need to restart the worker.", "Check there is network connectivity to the server.",
                "Restart the service to try again." });
    }
}
