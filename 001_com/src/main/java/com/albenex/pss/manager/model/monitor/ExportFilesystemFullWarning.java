/*
 * Export warning raised when the export filesystem is full, with fixed messages and two
 * suggestions about allocating or freeing export space.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;

import java.util.ArrayList;
import java.util.List;

public class ExportFilesystemFullWarning extends ExportFailWarning {

    private static final long serialVersionUID = -7073807609583905952L;

    public ExportFilesystemFullWarning(long jobId, FilesystemFull ff) {
        super(Warning.WarningCode.EXPORT_FILESYSTEM_FULL, ExportFailReason.NO_SPACE, jobId, UiBundle.Key.ExportFilesystemFullWarningError.noArgs(),
                UiBundle.Key.ExportFilesystemFullWarningDescription.noArgs());
    }

    @Override
    public List<String> getSuggestions() {
        List<String> suggestions = new ArrayList<>();
        // These entries hold HTML markup and entities rather than plain text.
        suggestions.add("Allocate more space for Exports from the <b>Settings &gt; Manager Settings</b> dialog.");
        suggestions.add("If you have other Exports using up space, delete some of them and try again.");
        return suggestions;
    }
}
