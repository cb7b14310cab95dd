/*
 * Warning that storage for one file space category has passed its threshold. Identity depends only
 * on the category, while the title and description can be replaced, so an existing warning's text
 * can be updated without it becoming a new warning.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.ObjectUtil;

import java.util.List;

public class FileStorageNearlyFullWarning extends AbstractWarning implements SystemWarning {

    private static final long serialVersionUID = 5828102245623067766L;

    private final Filesystem.FileSpaceCategory category;

    private UiBundle.Key title;

    private UiBundle.MessageFormatArgs description;

    public FileStorageNearlyFullWarning(Filesystem.FileSpaceCategory category, UiBundle.Key title, UiBundle.MessageFormatArgs description) {
        super(Warning.WarningCode.FILE_STORAGE_THRESHOLD_PASSED);
        this.category = category;
        this.title = title;
        this.description = description;
    }

    @Override
    public int hashCode() {
        // The warning code is fixed by the constructor, so any two warnings equal by category
        // still hash alike.
        return ObjectUtil.hashCode(getWarningCode(), category);
    }

    @Override
    public boolean equals(Object o) {
        // Compares the categories with ==, not with equals.
        return o instanceof FileStorageNearlyFullWarning && ((FileStorageNearlyFullWarning)o).category == category;
    }

    @Override
    public UiBundle.MessageFormatArgs getDescription() {
        return description;
    }

    public void setDescription(UiBundle.MessageFormatArgs description) {
        this.description = description;
    }

    @Override
    public UiBundle.MessageFormatArgs getTitle() {
        // The key is stored without arguments and resolved with none on each call, so setTitle
        // takes effect immediately.
        return title.noArgs();
    }

    public void setTitle(UiBundle.Key title) {
        this.title = title;
    }

    @Override
    public List<String> getSuggestions() {
        return CollectionUtil.list(new String[] { "Increase the max size of a file space.", "Create new file space" });
    }
}
