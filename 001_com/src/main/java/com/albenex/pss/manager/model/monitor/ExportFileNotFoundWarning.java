/*
 * Export warning for a job whose source file could not be found, with fixed error text for the
 * title and fixed suggestions.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.export.ExportFailReason;

import java.util.ArrayList;
import java.util.List;

public class ExportFileNotFoundWarning extends ExportFailWarning {

    private static final long serialVersionUID = 7323384645284415970L;

    public ExportFileNotFoundWarning(long jobId, String file) {
        // A null file name is replaced by the unknown message, so the description always has its
        // first argument; the manager's brand name is the second argument.
        super(Warning.WarningCode.EXPORT_FILE_NOT_FOUND, ExportFailReason.NO_SPACE, jobId, UiBundle.Key.ExportFileNotFoundWarningError.noArgs(),
                UiBundle.Key.ExportFileNotFoundWarningDescription.addArgs(file == null ? UiBundle.Key.ExportFileNotFoundWarningUnknown.noArgs() : file, Brand.getManagerName()));
    }

    @Override
    public List<String> getSuggestions() {
        List<String> suggestions = new ArrayList<>();
        suggestions.add("Use the 'view video' button to check each of the files you want to export.");
        suggestions.add("If files have been removed manually, contact your support team for help.");
        return suggestions;
    }
}
