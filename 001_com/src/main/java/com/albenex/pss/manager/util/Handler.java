/*
 * Callback that processes one item of type E.
 */
package com.albenex.pss.manager.util;

public interface Handler <E> {
	void handle(E item);
}
