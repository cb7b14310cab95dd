/*
 * Lets an implementer report, through one query, whether it counts as interrupted.
 */
package com.albenex.pss.util;

public interface Interruptible {
	boolean isInterrupted();
}
