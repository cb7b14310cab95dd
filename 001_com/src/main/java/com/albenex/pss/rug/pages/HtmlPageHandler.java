/*
 * Adapts the generic handle call to page handlers: a subclass returns a PageHandleResult, and only
 * a CONTENT result is written here, as UTF-8 HTML. Any other result means the subclass has already
 * written a response, redirected or failed.
 */
package com.albenex.pss.rug.pages;

import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.util.IoUtil;

import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;

public abstract class HtmlPageHandler extends HtmlComponent {

    protected abstract PageHandleResult handlePage(RugHandleContext context) throws Throwable;

    @Override
    public void handle(RugHandleContext context) throws Throwable {
        PageHandleResult result = handlePage(context);
        // A null result is treated as "nothing to write".
        if ((result != null) && result.isContent()) {
            HttpServletResponse res = context.getResponse();
            res.setContentType("text/html");
            res.setCharacterEncoding("UTF-8");
            PrintWriter out = res.getWriter();
            try {
                out.print(result.content);
            } finally {
                // The writer is closed even if printing throws, which ends the response.
                IoUtil.close(out);
            }
        }
    }
}
