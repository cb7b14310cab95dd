/*
 * Carries a title page preview as a base64 string, plus any error text, both set once in the
 * constructor.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class ExportPreviewTitlePageAdto
{
    public String base64TitlePage;
    
    public String errors;

    public ExportPreviewTitlePageAdto(String base64TitlePage, String errors)
    {
        this.base64TitlePage = base64TitlePage;
        this.errors = errors;
    }
}
