/*
 * Mirrors a title page template for the API, field for field.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ExportTitlePageTemplate;

public class ExportTitlePageTemplateAdto
{
    public boolean useTemplateForTitlePage;
    public String titlePageTemplate;

    public ExportTitlePageTemplateAdto()
    {
    }

    /**
     * Reads both fields directly, so a null argument throws NullPointerException.
     */
    public ExportTitlePageTemplateAdto(ExportTitlePageTemplate exportTitlePageTemplate)
    {
        this.useTemplateForTitlePage = exportTitlePageTemplate.useTemplateForTitlePage;
        this.titlePageTemplate = exportTitlePageTemplate.titlePageTemplate;
    }
}
