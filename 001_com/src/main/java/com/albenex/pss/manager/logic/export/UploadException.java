/*
 * An upload failure that carries retry hints (transient, backoff needed, cancelled, already
 * complete) and a failure reason. It is built either from a transient flag and a message, or from
 * a VDS response whose flags it copies. getFailure turns it into an ExportFailWarning whose title
 * and description depend on the reason.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.model.monitor.ExportFailWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webserver.vds.VdsExportHandler;
import com.albenex.pss.util.json.Transport;

import java.io.Serializable;

public class UploadException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Typed Serializable because it holds either a UiBundle title or the response status as a
	 * string.
	 */
	private Serializable failTitle;
    private final String message;
    private final boolean isTransient;
    private boolean backoffRequired;
    private boolean isCancelled;
    private boolean isAlreadyComplete;
    /**
     * Stays VDS_UPLOAD_ERROR unless a FAIL response carries the OUT_OF_SPACE code.
     */
    private ExportFailReason fail = ExportFailReason.VDS_UPLOAD_ERROR;

    /**
     * The message is formatted with String.format before the plain constructor stores it.
     */
    public UploadException(boolean isTransient, String format, Object ... params) {
        this(isTransient, String.format(format, params));
    }

    public UploadException(boolean isTransient, String message) {
        super(message);
        this.failTitle = UiBundle.Key.ExportFailWarningMessageFormatErrorTitle.noArgs();
        this.message = message;
        this.isTransient = isTransient;
    }

    public UploadException(VdsResponse response, String format, Object ... params) {
        this(response, String.format(format, params));
    }

    public UploadException(VdsResponse response, String message) {
        super(message);
        // The title starts as the status rendered as a string, and only the out-of-space case
        // replaces it.
        this.failTitle = "" + response.getStatus();
        this.message = message;
        this.isTransient = response.isTransientError();
        this.backoffRequired = response.shouldBackoffBeforeRetry();
        this.isCancelled = response.isCancelled();
        this.isAlreadyComplete = response.isAlreadyComplete();
        // Only a FAIL response has its payload read. A null code, any other code or an unreadable
        // payload keeps the default title and reason.
        if (response.getStatus() == VdsResponse.VdsResponseStatus.FAIL) {
            try {
                final VdsExportHandler.VdsResponseCode code =
                        response.getPayload(VdsExportHandler.VdsResponseCode.class);
                if (code != null) {
                    switch (code) {
                    case OUT_OF_SPACE:
                        this.failTitle = UiBundle.Key.ExportFailWarningVaultFullTitle.noArgs();
                        fail = ExportFailReason.NO_SPACE;
                        break;
                    default:
                        break;
                    }
                }
            } catch (Transport.TransportException e) {
                /* Unreadable payload: keep the default failure details */
            }
        }
    }

    public boolean isTransient() {
        return isTransient;
    }

    public boolean isBackoffRequired() {
        return backoffRequired;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public boolean isAlreadyComplete() {
        return isAlreadyComplete;
    }

    /**
     * A NO_SPACE reason selects the no-space description and any other reason the upload-error
     * one; both get the message as their argument.
     */
    public ExportFailWarning getFailure(long jobId) {
        final UiBundle.MessageFormatArgs failMessage;

        if (fail == ExportFailReason.NO_SPACE) {
            failMessage = UiBundle.Key.ExportFailWarningUploadNoSpaceDescription.addArgs(message);
        } else {
            failMessage = UiBundle.Key.ExportFailWarningUploadErrorDescription.addArgs(message);
        }

        return new ExportFailWarning(
            Warning.WarningCode.EXPORT_UPLOAD_FAIL,
            fail,
            jobId,
            failTitle,
            failMessage
        );
    }
}
