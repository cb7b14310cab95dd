/*
 * Holds the URL, element and starting offset of one file read. close hands an optional fatal error
 * text to the callback supplied by the creator.
 */
package com.albenex.pss.manager.logic.device;

import java.util.function.Consumer;

public class FileReadRequest {
	private String url;
	private String element;
	private long offset;
	private Consumer<String> closed;

	public FileReadRequest(String url, String element, long offset, Consumer<String> closed) {
		this.url = url;
		this.element = element;
		this.offset = offset;
		this.closed = closed;
	}

	public String getElement() {
		return element;
	}

	public long getOffset() {
		return offset;
	}

	public String getUrl() {
		return url;
	}

	public void close(String fatalError) {
		closed.accept(fatalError);
	}
}
