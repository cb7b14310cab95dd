/*
 * Warning for a failed export job, carrying the failure reason, the job id, an error value for the
 * title and a prepared description. The reason selects an extra description wrapper and the
 * reason-specific suggestions, while equality and hashing rest on the job id alone. Subclasses
 * pass a fixed code and reason, and may replace the suggestions.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.export.ExportFailReason;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExportFailWarning extends AbstractWarning implements SystemWarning {

    private static final long serialVersionUID = 5690530063476417381L;

    private final ExportFailReason fail;

    private final long jobId;

    /**
     * Typed Serializable so the warning stays serializable; it becomes the argument of the title
     * message.
     */
    private final Serializable error;

    private final UiBundle.MessageFormatArgs description;

    public ExportFailWarning(Warning.WarningCode code, ExportFailReason fail, long jobId, Serializable error, UiBundle.MessageFormatArgs description) {
        super(code);
        this.fail = fail;
        this.jobId = jobId;
        this.error = error;
        this.description = description;
    }

    /**
     * Builds a warning with only the job id set. Because equals and hashCode use only the id, it
     * matches any export warning for the same job, so it can serve as a key in a hashed
     * collection.
     */
    public static ExportFailWarning template(long jobId) {
        return new ExportFailWarning(null, null, jobId, null, null);
    }

    public ExportFailReason getFailure() {
        return fail;
    }

    @Override
    public UiBundle.MessageFormatArgs getTitle() {
        return UiBundle.Key.ExportFailWarningTitle.addArgs(error);
    }

    public Object getError() {
        return error;
    }

    @Override
    public UiBundle.MessageFormatArgs getDescription() {
        // Only CANNOT_WRITE wraps the stored description in the permission message; any other
        // reason returns it unchanged.
        UiBundle.MessageFormatArgs text;
        if (fail == ExportFailReason.CANNOT_WRITE) {
            text = UiBundle.Key.ExportFailWarningPermissionDescription.addArgs(description);
        } else {
            text = description;
        }
        return text;
    }

    @Override
    public List<String> getSuggestions() {
        List<String> suggestions = new ArrayList<>();
        switch (fail) {
            case CANNOT_WRITE:
                suggestions.add("Check you have write permissions for the output folder.");
                break;
            case NO_SPACE:
                suggestions.add("Free up some space in the output folder.");
                break;
            case OUTPUT_FILE_EXISTS:
                suggestions.add("Move the existing file, or change your output path.");
                break;
            case VDS_UPLOAD_ERROR:
                suggestions.add("Check that your Manager is still connected to the VDS Server");
                suggestions.add("Make sure that you have enough space allocated on your VDS Site Account.");
                suggestions.add("Log on to your VDS Site account and clear out any old VDS Videos.");
                break;
            // Falls through into default, which only breaks, so this case adds exactly one entry.
            case FILESPACE_UNAVAILABLE:
                suggestions.add("Check that the file space containing the source footage is online.");
            default:
                break;
        }
        suggestions.add("Retry the failed export from the Exports tab.");
        return suggestions;
    }

    @Override
    public boolean equals(Object o) {
        // Uses instanceof, so subclasses with the same job id are equal to each other and to this
        // class.
        if (o != null && o instanceof ExportFailWarning) {
            ExportFailWarning other = (ExportFailWarning)o;
            return this.jobId == other.jobId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The product is computed as a long and then cut to its low 32 bits; for example, job 2
        // gives 74.
        return (int)(jobId * 37);
    }
}
