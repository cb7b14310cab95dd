/*
 * Registers three import_profile columns, commit_file_path_template, confirm_file_path_template
 * and confirm_file_template, each with a null default; no hooks are overridden, so the rest of the
 * upgrade behaviour is the superclass's.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddImportCommitAndConfirmationFileTemplatesToImportProfile extends SimpleUpgrader {

    public AddImportCommitAndConfirmationFileTemplatesToImportProfile() {
        super(
                new DefaultValueSet.DefaultValueEntry("import_profile", "commit_file_path_template", null),
                new DefaultValueSet.DefaultValueEntry("import_profile", "confirm_file_path_template", null),
                new DefaultValueSet.DefaultValueEntry("import_profile", "confirm_file_template", null)
        );
    }
}
