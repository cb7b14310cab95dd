package com.albenex.pss.manager.util;

import com.albenex.pss.util.process.ProcessUtils;

import java.io.FilterOutputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usual base class for implementing a FilterFactory-ready LineParser that matches a
 * regular expression pattern.
 */
public abstract class LineMatcher extends LineParser {
    protected Pattern pattern;

    /**
     * Factory that creates LineParser instances for some given regex and then
     * increases a counter whenever the expression is matched. It is the same
     * as creating a LineParser instance as:
     * <pre>
     *     new LineMatcher(out, regex) {
     *       protected void handleMatch(Matcher matcher) {
     *         counter.incrementAndGet();
     *       }
     *     }
     * </pre>
     */
    public static class Factory implements ProcessUtils.FilterFactory {
        private String regex;
        private AtomicInteger count;

        public Factory(String regex, AtomicInteger count) {
            this.regex = regex;
            this.count = count;
        }

        @Override
        public FilterOutputStream createFilter(OutputStream os) {
            return new LineMatcher(os, regex) {
                @Override
                protected void handleMatch(Matcher matcher) {
                    Factory.this.count.incrementAndGet();
                }
            };
        }
    }

    public LineMatcher(OutputStream out, String regex) {
        super(out);
        pattern = Pattern.compile(regex);
    }

    @Override
    protected void parseLine(String line) {
        Matcher matcher = pattern.matcher(line);
        // matches() needs the whole line to fit the pattern, not only part of it, so the regex
        // must cover the full line.
        if (matcher.matches()) {
            handleMatch(matcher);
        }
    }

    /**
     * Called each time the expression is matched.
     *
     * @param matcher the matcher for the matching line
     */
    protected abstract void handleMatch(Matcher matcher);

}
