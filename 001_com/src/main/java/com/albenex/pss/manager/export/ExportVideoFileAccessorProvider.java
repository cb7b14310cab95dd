/*
 * Binds one export task helper so that callers can create an accessor per spec; each accessor
 * returned owns its locks and must be closed by the caller.
 */
package com.albenex.pss.manager.export;

import java.io.IOException;

/**
 * Creates {@link ExportVideoFileAccessor} instances for an export task.
 */
public class ExportVideoFileAccessorProvider {
	private final ExportTaskHelper helper;

	public ExportVideoFileAccessorProvider(ExportTaskHelper helper) {
		this.helper = helper;
	}

	public ExportVideoFileAccessor get(ExportVideoFileSpec spec) throws IOException {
		return new ExportVideoFileAccessor(helper, spec);
	}
}
