/*
 * Warning under the LICENCE_EXPIRED code whose title and description are message keys resolved
 * without arguments.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;

import java.util.Collections;
import java.util.List;

public class LicenceSystemWarning extends AbstractWarning {

    private static final long serialVersionUID = -5799973129869679128L;

    private final UiBundle.Key title;

    private final UiBundle.Key description;

    public LicenceSystemWarning(UiBundle.Key title, UiBundle.Key description) {
        super(Warning.WarningCode.LICENCE_EXPIRED);
        this.title = title;
        this.description = description;
    }

    @Override
    public UiBundle.MessageFormatArgs getTitle() {
        return title.noArgs();
    }

    @Override
    public UiBundle.MessageFormatArgs getDescription() {
        return description.noArgs();
    }

    @Override
    public List<String> getSuggestions() {
        // Uses the description key's own toString, unlike getDescription, which resolves the key
        // through noArgs.
        return Collections.singletonList(description.toString());
    }
}
