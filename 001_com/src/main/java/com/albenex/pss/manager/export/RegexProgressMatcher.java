/*
 * Turns process output into progress updates: each regex match reports its first capture group,
 * parsed as an int, to a ProgressMonitor, so the regex must capture only digits in group 1.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.util.LineMatcher;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.FilterOutputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;

public class RegexProgressMatcher extends LineMatcher {

	protected ProgressMonitor progressMonitor;

	/**
	 * Returns a factory that wraps every output stream handed to it in a new matcher, all sharing
	 * one monitor.
	 */
	public static ProcessUtils.FilterFactory createFactory(ProgressMonitor progressMonitor, String intMatchRegex) {
		return new ProcessUtils.FilterFactory() {

			@Override
			public FilterOutputStream createFilter(OutputStream os) {
				return new RegexProgressMatcher(os, intMatchRegex, progressMonitor);
			}
		};
	}

	public RegexProgressMatcher(OutputStream out, String intMatchRegex, ProgressMonitor progressMonitor) {
		super(out, intMatchRegex);
		this.progressMonitor = progressMonitor;
	}

	@Override
	protected void handleMatch(final Matcher matcher) {
		progressMonitor.updateProgress(Integer.parseInt(matcher.group(1)));
	}
}
