/*
 * Checks the confirm-file and commit-file settings of an import profile request, throwing an
 * exception with a message key at the first rule that fails. The confirm path template and the
 * confirm contents template must be set together. Each template that is set must pass template
 * validation, and the commit path may not equal the confirm path. The checks run in a fixed order,
 * so an invalid confirm path template is reported before a missing confirm contents template.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.manager.webserver.api.dto.ImportProfileAdto;
import com.albenex.pss.util.StringUtil;

class ImportProfileAdtoConfirmCommitFileValidator {

    static void validateConfirmCommitFiles(ImportProfileAdto adto) {
        mustUseValidFreemarkerIfConfirmFilePathDefined(adto);
        // Together with the next check, this makes the confirm path and confirm contents templates
        // a pair: setting either one without the other is rejected, with a different message key
        // for each direction.
        mustDefineTemplateForConfirmFileWhenFilePathDefined(adto);
        mustBeValidFtlWithCorrespondingPathDefinedIfConfirmFileContentsSet(adto);
        mustUseValidFreemarkerIfCommitFilePathDefined(adto);
        mustNotHaveSameFilenameTemplates(adto);
    }

    private static void mustUseValidFreemarkerIfConfirmFilePathDefined(ImportProfileAdto adto) {
        if (!StringUtil.isEmpty(adto.confirmFilePathTemplate))
            TemplateUtil.validateTemplate("importConfirmationPathTemplate", adto.confirmFilePathTemplate, "errorInvalidImportConfirmationPathTemplate");
    }

    private static void mustDefineTemplateForConfirmFileWhenFilePathDefined(ImportProfileAdto adto) {
        if (!StringUtil.isEmpty(adto.confirmFilePathTemplate) && (StringUtil.isEmpty(adto.confirmFileTemplate)))
            throw new PssWebApplicationException("errorBlankConfirmFileTemplate");
    }

    private static void mustBeValidFtlWithCorrespondingPathDefinedIfConfirmFileContentsSet(ImportProfileAdto adto) {
        // The contents template is validated only after its path is known to exist, so a profile
        // with contents but no path gets the missing-path error even if the template syntax is
        // also broken.
        if (!StringUtil.isEmpty(adto.confirmFileTemplate)) {
            if (StringUtil.isEmpty(adto.confirmFilePathTemplate))
                throw new PssWebApplicationException("errorConfirmTemplateButNoConfirmFilePath");
            TemplateUtil.validateTemplate("importConfirmationTemplate", adto.confirmFileTemplate, "errorInvalidImportConfirmationTemplate");
        }
    }

    private static void mustUseValidFreemarkerIfCommitFilePathDefined(ImportProfileAdto adto) {
        if (!StringUtil.isEmpty(adto.commitFilePathTemplate))
            TemplateUtil.validateTemplate("importConfirmationCommitFilePathTemplate", adto.commitFilePathTemplate, "errorInvalidImportConfirmationCommitFilePathTemplate");
    }

    private static void mustNotHaveSameFilenameTemplates(ImportProfileAdto adto) {
        // An empty commit path skips the check, so two empty paths pass; a set commit path with a
        // null or empty confirm path never matches.
        if ((!StringUtil.isEmpty(adto.commitFilePathTemplate)) && (adto.commitFilePathTemplate.equals(adto.confirmFilePathTemplate)))
            throw new PssWebApplicationException("errorSameConfirmCommitFilePath");
    }
}
