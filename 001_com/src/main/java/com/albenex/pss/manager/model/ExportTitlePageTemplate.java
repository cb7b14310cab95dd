/*
 * Holds whether exports use a title page template, along with the template text, and is stored as
 * JSON through the nested user type. Given null, the copy constructor leaves the defaults of false
 * and null. Equality compares both fields.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.Objects;

public class ExportTitlePageTemplate implements Serializable {

    private static final long serialVersionUID = 1321434553284308094L;

    /**
     * Binds JsonUserType to this class so that a column of this type is read and written as JSON.
     */
    public static class ExportTitlePageTemplateUserType extends JsonUserType<ExportTitlePageTemplate> {

        public ExportTitlePageTemplateUserType() {
            super(ExportTitlePageTemplate.class);
        }
    }

    public boolean useTemplateForTitlePage;
    public String titlePageTemplate;

    public ExportTitlePageTemplate() {
    }

    public ExportTitlePageTemplate(ExportTitlePageTemplate copy) {
        if (copy != null) {
            this.useTemplateForTitlePage = copy.useTemplateForTitlePage;
            this.titlePageTemplate = copy.titlePageTemplate;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ExportTitlePageTemplate that = (ExportTitlePageTemplate) o;
        return useTemplateForTitlePage == that.useTemplateForTitlePage &&
            Objects.equals(titlePageTemplate, that.titlePageTemplate);
    }
}
