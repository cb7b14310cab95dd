package com.albenex.pss.manager.model;

/**
 * Lets a caller decide, per file, whether an import should go ahead,
 * e.g. by asking the user to confirm they want to continue.
 */
public interface ImportFileApprover {

	/**
	 * Returning false skips importing this file.
	 */
	boolean proceedWithFileImport(VideoFile file);
}
