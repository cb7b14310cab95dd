/*
 * Warning for a file space that failed validation, keeping the file space id, the validation
 * result and a description captured when the warning is built. The result's bad-path and
 * bad-permissions flags choose the title and the suggestions. Equality covers the id, the
 * description and the result, so an edited file space or a different validation outcome yields a
 * distinct warning.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.manager.util.FormatUtil;
import com.albenex.pss.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

public class FileSpaceWarning extends AbstractWarning implements SystemWarning {

    private static final long serialVersionUID = 1263425932698532777L;

    private final Long fileSpaceId;

    private final UiBundle.MessageFormatArgs description;

    private final ValidationResult error;

    public FileSpaceWarning(FileSpace fileSpace, ValidationResult error) {
        super(Warning.WarningCode.FILE_SPACE_ERROR);
        this.fileSpaceId = fileSpace.getId();
        this.error = error;
        // Runs after error is assigned because the description includes the result message. The
        // text is a snapshot of the file space at construction and does not follow later edits.
        this.description = createDescription(fileSpace);
    }

    @Override
    public UiBundle.MessageFormatArgs getTitle() {
        // Bad path takes priority, so a result flagged both ways gets the bad-path title.
        if (isBadPath()) {
            return UiBundle.Key.FileSpaceWarningBadPathTitle.noArgs();
        } else if (isBadPermissions()) {
            return UiBundle.Key.FileSpaceWarningBadPermissionsTitle.noArgs();
        } else {
            return UiBundle.Key.FileSpaceWarningTitle.noArgs();
        }
    }

    private boolean isBadPath() {
        return error.getResult().isBadPath();
    }

    private boolean isBadPermissions() {
        return error.getResult().isBadPermissions();
    }

    private UiBundle.MessageFormatArgs createDescription(FileSpace fileSpace) {
        // The arguments, in order, are path, category, formatted max size, a Yes or No label for
        // read-only, and the validation message.
        return UiBundle.Key.FileSpaceWarningDescription.addArgs(fileSpace.getPath(), fileSpace.getCategory().toString(),
                FormatUtil.bytesToString(fileSpace.getMaxBytes()),
                fileSpace.isReadOnly() ? UiBundle.Key.YesButtonText.noArgs() : UiBundle.Key.NoButtonText.noArgs(), error.getResultMessage());
    }

    @Override
    public UiBundle.MessageFormatArgs getDescription() {
        return description;
    }

    @Override
    public List<String> getSuggestions() {
        List<String> suggestions = new ArrayList<>();
        // With bad permissions the list gets this entry followed by the three relocation entries,
        // four in all. Bad path alone gives three, and neither flag gives only the edit entry.
        if (isBadPermissions()) {
            suggestions.add("Update the permissions on the folder to allow the application to write to it, then restart the application.");
        }
        if (!isBadPath() && !isBadPermissions()) {
            suggestions.add("Edit the File Space from the Settings &gt; Manager Settings menu option");
        } else {
            suggestions.add("Check that this folder wasn't renamed or moved");
            suggestions.add("(If this was a mapped network drive) check that the network drive is still available.");
            suggestions.add("From the Settings &gt; Manager Settings menu option, edit the File Space to point to a different folder (<b>Note:</b> content already written to this File Space may be lost)");
        }
        return suggestions;
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(getClass(), fileSpaceId, description, error);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof FileSpaceWarning) && ObjectUtil.areEqual(fileSpaceId, ((FileSpaceWarning)o).fileSpaceId) && ObjectUtil.areEqual(description, ((FileSpaceWarning)o).description)
                && ObjectUtil.areEqual(error, ((FileSpaceWarning)o).error);
    }

    @Override
    public boolean isMarkdown() {
        return true;
    }
}
