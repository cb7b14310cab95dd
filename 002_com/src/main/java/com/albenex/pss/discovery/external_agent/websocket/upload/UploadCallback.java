/*
 * Adapts Jetty's Callback to a single consumer. Failure passes the exception, and success passes
 * null.
 */
package com.albenex.pss.discovery.external_agent.websocket.upload;

import java.util.function.Consumer;

import org.eclipse.jetty.util.Callback;

public class UploadCallback implements Callback {
		
		Consumer<Throwable> cb;

		public UploadCallback(Consumer<Throwable> cb) {
			this.cb = cb;
		}

		@Override
		public void failed(Throwable e) {
			cb.accept(e);
		}

		@Override
		public void succeeded() {
			cb.accept(null);
		}
		
	}
