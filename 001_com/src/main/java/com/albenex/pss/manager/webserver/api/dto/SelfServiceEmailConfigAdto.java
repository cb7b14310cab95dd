/*
 * Carries one self-service email template: the subject, content and HTML flag from the stored
 * config, plus the template type and the fields that type requires.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic;
import com.albenex.pss.manager.model.selfservice.SelfServiceEmailConfig;

public class SelfServiceEmailConfigAdto {
    public SelfServiceLogic.TemplateType templateType;
    public String subjectTemplate;
    public String contentTemplate;
    public boolean sendAsHtml;
    public String[] requiredFields;

    /**
     * Leaves every field null or false. It can be reached only from subclasses and from code in
     * the same package.
     */
    protected SelfServiceEmailConfigAdto() {
    }

    public SelfServiceEmailConfigAdto(SelfServiceLogic.TemplateType templateType, SelfServiceEmailConfig config) {
        this.templateType = templateType;
        // requiredFields refers to the template type's own array; it is not a copy.
        this.requiredFields = templateType.requiredFields;
        this.subjectTemplate = config.subjectTemplate;
        this.contentTemplate = config.contentTemplate;
        this.sendAsHtml = config.sendAsHtml;
    }
}
