/*
 * Catch-all warning under the GENERAL code that shows a title and description supplied by the
 * caller.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;

import java.util.Collections;
import java.util.List;

/**
 * General warning that should be reported to the user, built from a title and a description.
 */
public class GeneralSystemWarning extends AbstractWarning {

    private static final long serialVersionUID = -4452884744955259061L;

    private final UiBundle.MessageFormatArgs title;

    private final UiBundle.MessageFormatArgs description;

    public GeneralSystemWarning(UiBundle.MessageFormatArgs title, UiBundle.MessageFormatArgs description) {
        super(Warning.WarningCode.GENERAL);
        this.title = title;
        this.description = description;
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
        // The only suggestion is the description's string form, so description must not be null
        // when suggestions are requested.
        return Collections.singletonList(description.toString());
    }

}
