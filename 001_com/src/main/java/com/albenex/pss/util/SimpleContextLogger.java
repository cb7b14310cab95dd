/*
 * Decorates a Log so every message carries a context prefix, a mutable string that starts as
 * "<init>". flush delegates to the static Log.flush, and close does nothing.
 */
package com.albenex.pss.util;

public class SimpleContextLogger implements ContextLogger {

    private Log log;
    protected String context = "<init>";

    public SimpleContextLogger(Log log) {
        this.log = log;
    }

    @Override
    public void setContext(String context) {
        if (context == null) {
            // A null context is shown as "<cleanup>", never as null.
            context = "<cleanup>";
        }
        this.context = context;
    }

    @Override
    public void flush() {
        Log.flush();
    }

    @Override
    public void close() {
        // No resource to close
    }

    @Override
    public void info(String msg) {
        // msg is passed as a format argument here, so any % in it prints literally.
        log.info("%s: %s", context, msg);
    }

    @Override
    public void warn(String msg) {
        log.warn("%s: %s", context, msg);
    }

    @Override
    public void warn(String msg, Object... params) {
        // The context is put at index 0 so the "%s: " prefix consumes it. For example, with
        // context "job1", warn("took %d ms", 5) logs "job1: took 5 ms"; msg itself is used as a
        // format string.
        Object[] allParams = new Object[1 + (params == null ? 0 : params.length)];
        allParams[0] = context;
        if (params != null) {
            System.arraycopy(params, 0, allParams, 1, params.length);
        }
        log.warn("%s: " + msg, allParams);
    }

    @Override
    public void error(String msg) {
        log.error("%s: %s", context, msg);
    }

    @Override
    public void error(String msg, Object... params) {
        // Uses the Throwable overload with a null throwable.
        error(null, msg, params);
    }

    @Override
    public void error(Throwable e) {
        log.error(e, "%s: %s", context, e.getMessage());
    }

    @Override
    public void error(Throwable e, String msg, Object... params) {
        Object[] allParams = new Object[1 + (params == null ? 0 : params.length)];
        allParams[0] = context;
        if (params != null) {
            System.arraycopy(params, 0, allParams, 1, params.length);
        }
        log.error(e, "%s: " + msg, allParams);
    }
}
