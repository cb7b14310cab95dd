/*
 * Serves the internal-error page: it marks the response 500, stores localized title and content in
 * the context, and returns FmLayout's handled result after rendering error_page.ftl.
 */
package com.albenex.pss.rug.pages;

import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.freemarker.FmLayout;

public class ErrorPage500InternalServerError extends HtmlPageHandler {
    
    @Override
    public PageHandleResult handlePage(RugHandleContext context) throws Throwable {
        context.set500();
        context.set("title", res("e500_title"));
        context.set("content", res("e500_content"));
        return FmLayout.render(
                FmLayout.getTemplate(this, "error_page.ftl"),
                context,
                this);
    }
    
}
