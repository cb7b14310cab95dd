/*
 * Carries one CSRF token string, set by the constructor.
 */
package com.albenex.pss.user.importer.tool.web.client.model;

public class CsrfTokenAdto {

    public String csrfToken;
    
    public CsrfTokenAdto(String csrfToken) {
        this.csrfToken = csrfToken;
    }
    
}
