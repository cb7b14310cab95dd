/*
 * Declares one method that passes a commit-on-close flag to an implementing stream.
 */
package com.albenex.pss.util;

public interface OutputStreamWithCommitControl {
	public void setCommitOnClose(boolean commitOnClose);
}
