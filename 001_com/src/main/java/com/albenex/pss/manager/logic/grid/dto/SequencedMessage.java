package com.albenex.pss.manager.logic.grid.dto;

/**
 * All messages being sent to a grid worker must be wrapped in this header, so that the worker can track which is the
 * most recent message from core, to remove potential for messages getting out of order.
 */
public class SequencedMessage {
	/**
	 * Sequence number of this message
	 */
	public int seq;
}
