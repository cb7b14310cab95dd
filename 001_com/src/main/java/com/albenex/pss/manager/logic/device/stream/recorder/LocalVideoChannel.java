package com.albenex.pss.manager.logic.device.stream.recorder;

import com.albenex.pss.avstream.AvStream;

/** A video channel ready to be recorded */
public interface LocalVideoChannel {

	/**
	 * Channel name, which the default burnin generator also uses as the device serial.
	 */
	String getName();

	String getDeviceName();

	String getDeviceDid();

	AvStream getRecordVideo();

	AvStream getRecordAudio();

	BurninFormat getRecordBurninFormat();
}
