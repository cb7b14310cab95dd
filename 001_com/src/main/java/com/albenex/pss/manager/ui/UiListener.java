/*
 * Listener interface with one callback, which receives the Ui that is shutting down.
 */
package com.albenex.pss.manager.ui;

import java.util.EventListener;

public interface UiListener extends EventListener {
	void uiShuttingDown(Ui ui);
}
