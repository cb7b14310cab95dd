/*
 * Frees per-session state when an HTTP session ends, by passing the dying session to the feeds,
 * TVM and media source cleanup in turn.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.tvm.TvmLogic;
import com.albenex.pss.manager.model.Logic;

import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

public class WebServerApiSessionListener implements HttpSessionListener {

	private Logic logic;

	public WebServerApiSessionListener(Logic logic) { this.logic = logic; }
	/**
	 * Lets the logic be replaced after construction, and later cleanups use whichever logic is
	 * current.
	 */
	public void setLogic(Logic logic) { this.logic = logic; }

	/**
	 * Nothing is set up when a session starts.
	 */
	public void sessionCreated(HttpSessionEvent event) {}

	public void sessionDestroyed(HttpSessionEvent e) {
		logic.feedsLogic().cleanup(e.getSession());
		TvmLogic.cleanupSession(e.getSession(), logic);
		MediaSource.cleanupSession(e.getSession(), this.logic);
	}
}
