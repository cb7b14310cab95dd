/*
 * Holds the rendered commit path, confirm path and confirm contents for one import, each empty
 * when its template is not configured. forProfile renders them through ImportConfirmationDelegate
 * with the given model. nothing returns the same all-empty state without needing a profile.
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.util.StringUtil;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

class ImportConfirmationFilesToWrite {

    /**
     * These Optionals are never null, because every construction path passes Optional values, and
     * absence is expressed as Optional.empty.
     */
    final Optional<String> commitPath;
    final Optional<String> confirmPath;
    final Optional<String> confirmContents;

    private ImportConfirmationFilesToWrite(Optional<String> commitPath,
        Optional<String> confirmPath,
        Optional<String> confirmContents) {
        this.commitPath = commitPath;
        this.confirmPath = confirmPath;
        this.confirmContents = confirmContents;
    }

    /**
     * Only the two paths decide: confirm contents alone never trigger a write, and a path that is
     * present but empty counts as absent.
     */
    boolean needsWrite() {
        return (commitPath.isPresent() && StringUtil.isNotEmpty(commitPath.get())) ||
            (confirmPath.isPresent() && StringUtil.isNotEmpty(confirmPath.get()));
    }

    static ImportConfirmationFilesToWrite forProfile(ImportProfile importProfile,
        Map<String, Object> model) throws TemplateException, IOException {
        // Returns early without rendering anything when neither path template is set.
        if (ImportConfirmationDelegate.shouldWriteConfirmCommitFiles(importProfile) == false) {
            return new ImportConfirmationFilesToWrite(Optional.empty(), Optional.empty(), Optional.empty());
        }

        // Each part is rendered only if its template is set, and template or path validation
        // errors propagate, so no instance is built from a render that partly failed.
        Optional<String> commitPath = ImportConfirmationDelegate.shouldWriteCommitFile(importProfile) ?
                                      ImportConfirmationDelegate.renderCommitFileDestination(importProfile, model) :
                                      Optional.empty();
        Optional<String> confirmPath = ImportConfirmationDelegate.shouldWriteConfirmFile(importProfile) ?
                                       ImportConfirmationDelegate.renderConfirmFileDestination(importProfile, model) :
                                       Optional.empty();
        // Contents follow the confirm path condition, so the confirm path and its contents are
        // either both present or both empty.
        Optional<String> confirmContents = ImportConfirmationDelegate.shouldWriteConfirmFile(importProfile) ?
                                           ImportConfirmationDelegate.renderConfirmFileContents(
                                               importProfile,
                                               model) :
                                           Optional.empty();

        return new ImportConfirmationFilesToWrite(
            commitPath,
            confirmPath,
            confirmContents);
    }

    static ImportConfirmationFilesToWrite nothing() {
        return new ImportConfirmationFilesToWrite(Optional.empty(), Optional.empty(), Optional.empty());
    }

}
