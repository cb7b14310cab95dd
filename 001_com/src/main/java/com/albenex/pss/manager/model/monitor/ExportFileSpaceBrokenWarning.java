/*
 * Export warning for a job whose file space is broken; it uses fixed messages and offers no
 * suggestions.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.export.ExportFailReason;

import java.util.ArrayList;
import java.util.List;

public class ExportFileSpaceBrokenWarning extends ExportFailWarning {

    private static final long serialVersionUID = 6126813564507681061L;

    public ExportFileSpaceBrokenWarning(long jobId) {
        super(Warning.WarningCode.EXPORT_FILE_SPACE_BROKEN, ExportFailReason.NO_SPACE, jobId, UiBundle.Key.ExportFileSpaceBrokenWarningError.noArgs(),
                UiBundle.Key.ExportFileSpaceBrokenWarningDescription.noArgs());
    }

    @Override
    public List<String> getSuggestions() {
        // Returns a new empty mutable list on each call, replacing the parent's reason-based
        // suggestions.
        return new ArrayList<>();
    }
}
