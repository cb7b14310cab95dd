/*
 * Builds a complete PSS header qbox from recording options. It fills a QBoxPssHeader and wraps it
 * in a QBoxHeader flagged as a header box, whose size covers the 24-byte qbox header plus the PSS
 * header bytes. Both are then attached to a new QBox before its data is rebuilt.
 */
package com.albenex.pss.qbox;

import com.albenex.pss.util.Range;

public class QBoxFactory {

	/** Allows the client to create a QBoxPssHeader for use with other classes */
	public static QBox createPssHeaderQBox(boolean audio, boolean video, boolean streaming,
			boolean burnedDateTime, boolean burnedFrameCounter, boolean burnedSerial, boolean preRecord,
			boolean continuation, boolean recordingContinued, boolean endOfRecording, Range<Long> ctsRange,
			int version)
	{
		QBoxPssHeader pssHeader = new QBoxPssHeader();
		pssHeader.setAudioEnabled(audio);
		pssHeader.setVideoEnabled(video);
		// File version 3 and crypto scheme 2 are fixed here; only the caller's flags, CTS range
		// and qbox version vary.
		pssHeader.setFileVersion(3);
		pssHeader.setCryptoScheme(2);
		pssHeader.setStreamingEnabled(streaming);
		pssHeader.setBurnedDateTime(burnedDateTime);
		pssHeader.setBurnedFrameCounter(burnedFrameCounter);
		pssHeader.setBurnedSerial(burnedSerial);
		pssHeader.setPreRecord(preRecord);
		pssHeader.setContinuation(continuation);
		pssHeader.setRecordingContinued(recordingContinued);
		pssHeader.setEndOfRecording(endOfRecording);
		pssHeader.setCtsRange(ctsRange);
		
		QBoxHeader header = new QBoxHeader();
		header.setBoxSize(QBoxConstants.QBOX_HEADER_BYTES + pssHeader.getByteLength());
		header.enableBoxFlag(QBoxConstants.QBOX_FLAGS_HEADER, true);
		// Stored in the top byte of the box flags; QBOX_VERSION_CRC32 makes the box carry 4 CRC
		// bytes after it.
		header.setVersion(version);
		QBox qbox = new QBox(0);
		qbox.setHeader(header);
		qbox.setPssHeader(pssHeader);
		// Called last, once the header and the PSS header are both attached.
		qbox.rebuildData();
		return qbox;
	}
}
