/*
 * Immutable outcome of a page handler, created only through the static factories. It tells
 * HtmlPageHandler whether it still has to write HTML, since only CONTENT carries a body.
 */
package com.albenex.pss.rug.pages;

public class PageHandleResult {

    public enum Result {
        REDIRECTED,
        HANDLED,
        CONTENT,
        FAIL;
    }

    public final Result result;
    /**
     * Only content(String) sets this, so it is null for redirected, handled and failed results.
     */
    public final String content;

    private PageHandleResult(Result result, String content) {
        this.result = result;
        this.content = content;
    }

    public static PageHandleResult redirected() {
        return new PageHandleResult(Result.REDIRECTED, null);
    }

    public static PageHandleResult content(String content) {
        return new PageHandleResult(Result.CONTENT, content);
    }

    public static PageHandleResult handled() {
        return new PageHandleResult(Result.HANDLED, null);
    }

    public static PageHandleResult failed() {
        return new PageHandleResult(Result.FAIL, null);
    }

    /**
     * FAIL has no matching query method, so callers check it by reading the result field directly.
     */
    public boolean isHandled() {
        return (result == Result.HANDLED);
    }

    public boolean isRedirected() {
        return (result == Result.REDIRECTED);
    }

    public boolean isContent() {
        return (result == Result.CONTENT);
    }
}
