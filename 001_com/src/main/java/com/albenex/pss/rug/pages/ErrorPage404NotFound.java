/*
 * Serves the not-found page: it marks the response 404, puts localized title and content into the
 * context, and renders error_page.ftl from this class's package.
 */
package com.albenex.pss.rug.pages;

import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.freemarker.FmLayout;

public class ErrorPage404NotFound extends HtmlPageHandler {

    @Override
    protected PageHandleResult handlePage(RugHandleContext context) throws Throwable {
        context.set404();
        context.set("title", res("e404_title"));
        context.set("content", res("e404_content"));

        FmLayout.render(
                FmLayout.getTemplate(this, "error_page.ftl"),
                context,
                this);
        return PageHandleResult.handled();
    }
}
