/*
 * Turns boundary service failures, reported either as process exit codes or through grid messages,
 * into BoundaryServiceWarning entries held by Logic.
 */
package com.albenex.pss.boundary;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.monitor.BoundaryServiceWarning;

import java.util.List;

public class BoundaryServiceErrorHandler {
    private final Logic logic;

    BoundaryServiceErrorHandler(Logic logic) {
        this.logic = logic;
    }

    /**
     * A null error or a null key falls back to the UnknownError key. A report that is not from a
     * grid message is dropped when a grid-sourced warning with the same key is already present, so
     * the two sources do not both list it.
     */
    public void handle(BoundaryServiceError error, String errorDetails, boolean fromGridMessage) {
        UiBundle.Key bundleKey = error == null || error.getBundleKey() == null ? BoundaryServiceError.UnknownError.getBundleKey()
                : error.getBundleKey();

        if (!fromGridMessage) {
            List<BoundaryServiceWarning> existingWarnings = logic.getWarnings(BoundaryServiceWarning.class);

            if (existingWarnings.stream().anyMatch(w -> w.getDescription().getKey() == bundleKey && w.isFromGridMessage())) {
                return;
            }
        }

        BoundaryServiceWarning systemWarning = new BoundaryServiceWarning(bundleKey, errorDetails, fromGridMessage);
        logic.addWarning(systemWarning);
    }

    public void handleExitCode(int exitCode) {
        // Exit codes carry no details and are never treated as grid messages.
        handle(BoundaryServiceError.parseFromExitCode(exitCode), null, false);
    }

    public void clearErrors() {
        logic.clearWarning(new BoundaryServiceWarning(null, null, false));
    }
}
