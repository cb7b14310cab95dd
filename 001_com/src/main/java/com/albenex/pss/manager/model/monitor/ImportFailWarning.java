/*
 * Warning for a failed import job, created only through the three static builders, each with its
 * own warning code. Two builders pass a signature and a description that the constructor wraps in
 * the shared import-fail messages. The auto-files builder passes fully built messages instead.
 * Equality and hashing use only the warning code, so warnings for different jobs under one code
 * are equal.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

public class ImportFailWarning extends AbstractWarning implements SystemWarning {

    private static final long serialVersionUID = 2433862379173720034L;

    private final long jobId;

    private final UiBundle.MessageFormatArgs title;

    private final UiBundle.MessageFormatArgs description;

    /**
     * Wraps signature in ImportFailTitle and the given description in ImportFailDescription.
     */
    private ImportFailWarning(Warning.WarningCode code, long jobId, String signature, Object description) {
        super(code);
        this.jobId = jobId;
        title = UiBundle.Key.ImportFailTitle.addArgs(signature);
        this.description = UiBundle.Key.ImportFailDescription.addArgs(description);
    }

    private ImportFailWarning(Warning.WarningCode code, long jobId, UiBundle.MessageFormatArgs title, UiBundle.MessageFormatArgs description) {
        super(code);
        this.jobId = jobId;
        this.title = title;
        this.description = description;
    }

    public static ImportFailWarning buildFail(ImportJob job) {
        // The description here is the ImportFailed message with signature and source path, which
        // the constructor then nests inside ImportFailDescription.
        return new ImportFailWarning(Warning.WarningCode.ASSET_IMPORT_FAIL, job.getId(), job.getSignature(), UiBundle.Key.ImportFailed.addArgs(job.getSignature(), job.getSourcePath()));
    }

    public static ImportFailWarning buildAutoFilesFail(ImportJob job) {
        // Built first because it becomes the single argument of the description message.
        UiBundle.MessageFormatArgs messageArgs = UiBundle.Key.ImportAutoConfirmFilesFailed.addArgs(job.getSignature(), job.getSourcePath());
        return new ImportFailWarning(Warning.WarningCode.ASSET_IMPORT_AUTO_FILE_FAILURE, job.getId(),
                UiBundle.Key.ImportAutoConfirmFilesFailedTitle.addArgs(job.getSignature()), UiBundle.Key.ImportAutoConfirmFilesFailedDescription.addArgs(messageArgs));
    }

    public static ImportFailWarning buildMaxRetries(ImportJob job, UiBundle.MessageFormatArgs description) {
        // The caller's description is nested inside ImportFailDescription rather than used as is.
        return new ImportFailWarning(Warning.WarningCode.ASSET_IMPORT_FAILED_MAX_RETRIES, job.getId(), job.getSignature(), description);
    }

    public long getJobId() {
        return jobId;
    }

    @Override
    public UiBundle.MessageFormatArgs getTitle() {
        return title;
    }

    @Override
    public UiBundle.MessageFormatArgs getDescription() {
        return description;
    }

    @Override
    public List<String> getSuggestions() {
        return new ArrayList<>();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ImportFailWarning && ObjectUtil.areEqual(((ImportFailWarning)o).getWarningCode(), getWarningCode());
    }

    @Override
    public int hashCode() {
        // Hashing the code's ordinal matches equals, which also compares only the code; every
        // builder passes a non-null code.
        return getWarningCode().ordinal();
    }
}
