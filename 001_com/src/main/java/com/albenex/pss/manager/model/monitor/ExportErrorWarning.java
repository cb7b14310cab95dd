/*
 * Export warning built from a thrown exception for one export job. The exception decides the
 * failure reason and supplies the error text shown in the title.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.export.ExportFailReason;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExportErrorWarning extends ExportFailWarning {

    private static final long serialVersionUID = 8531356040273131931L;

    public ExportErrorWarning(long jobId, Throwable exception) {
        // Any IOException subtype gives IO_EXCEPTION and every other throwable gives OTHER.
        // exception must not be null because its message is read here, and that message may itself
        // be null.
        super(Warning.WarningCode.EXPORT_ERROR, exception instanceof IOException ? ExportFailReason.IO_EXCEPTION : ExportFailReason.OTHER, jobId, exception.getMessage(),
                UiBundle.Key.ExportErrorWarningDescription.noArgs());
    }

    @Override
    public List<String> getSuggestions() {
        List<String> suggestions = new ArrayList<>();
        // For example, an IOException reaches the default branch, so the list holds only the two
        // fixed entries below.
        switch (getFailure()) {
            case CANNOT_WRITE:
                suggestions.add("Check you have write permissions for the output folder.");
                break;
            case NO_SPACE:
                suggestions.add("Free up some space in the output folder.");
                break;
            default:
                break;

        }
        suggestions.add("(File Exports) Check that your output path is valid.");
        suggestions.add("Retry the export from the Exports tab.");
        return suggestions;
    }

}
