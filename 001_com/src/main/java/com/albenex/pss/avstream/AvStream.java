/*
 * Source of audio/video frames that receivers attach to and detach from.
 */
package com.albenex.pss.avstream;

public interface AvStream {

	void addStreamReceiver(AvStreamReceiverWrapper receiver);

	void removeStreamReceiver(AvStreamReceiverWrapper receiver);
}
