package com.albenex.pss.manager.ui.clientserver;

/**
 * A marker interface for exceptions that are expected during normal use of a
 * server session.
 */
public interface PssServerSessionExpectedException {
}
